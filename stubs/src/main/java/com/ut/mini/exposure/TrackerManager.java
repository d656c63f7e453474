// Stand-in for the UT analytics SDK exposure manager: the common parameters every exposure carries.
package com.ut.mini.exposure;

import java.util.HashMap;

public class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();

    public HashMap<String, String> commonInfoMap = new HashMap<>();

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    public void setCommonInfoMap(HashMap<String, String> commonInfoMap) {
        this.commonInfoMap = commonInfoMap;
    }
}
