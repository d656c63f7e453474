// Stand-in for the ANR canary SDK's constants: the date format trace files are named with.
package com.alibaba.android.dingtalk.anrcanary.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ACConstants {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);

    private ACConstants() {
    }
}
