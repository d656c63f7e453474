// Stand-in for the ability SDK's ExecutingResult: an ability's ongoing (not final) answer, with its data.
package com.alibaba.ability.result;

import java.util.Map;

public class ExecutingResult {
    public final Map<String, Object> data;

    public ExecutingResult(Map<String, Object> data) {
        this.data = data;
    }
}
