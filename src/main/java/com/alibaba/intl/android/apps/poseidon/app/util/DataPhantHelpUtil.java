package com.alibaba.intl.android.apps.poseidon.app.util;

/**
 * DataPhant helpers of the app shell. DPInitTask calls this once DataPhant is set up and before
 * the AB-test interface starts, to give DataPhant the default answer of the boost-screen
 * experiment. No such experiment (key or default) is named anywhere in this tree and DataPhant
 * answers every test it has no config for from its own fallback, so there is nothing to inject.
 */
public final class DataPhantHelpUtil {
    private DataPhantHelpUtil() {
    }

    public static void injectBoostScreenShowABTestDefaultInfo2DP() {
    }
}
