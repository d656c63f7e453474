// Stand-in for the UT analytics SDK page helper: the name of the page now shown.
package com.ut.mini;

public class UTPageHitHelper {

    private static final UTPageHitHelper INSTANCE = new UTPageHitHelper();

    public static UTPageHitHelper getInstance() {
        return INSTANCE;
    }

    public String getCurrentPageName() {
        return UTAnalytics.getInstance().getDefaultTracker().getCurrentPageName();
    }
}
