// Stand-in for the analytics SDK string helper.
package com.alibaba.analytics.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
