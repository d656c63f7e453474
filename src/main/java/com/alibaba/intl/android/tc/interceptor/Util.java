package com.alibaba.intl.android.tc.interceptor;

import android.text.TextUtils;

import com.alibaba.intl.android.tc.interceptor.pojo.IndexingRule;

import java.util.regex.Matcher;

/**
 * Rule checks and placeholder filling for TcInterceptor.
 */
class Util {

    /**
     * A rule without a source pattern or a destination can match nothing.
     */
    static boolean checkInvalid(IndexingRule rule) {
        return rule == null || rule.source == null || TextUtils.isEmpty(rule.source.srcPattern)
                || rule.destination == null;
    }

    /**
     * Puts the matcher's groups into the path's placeholders: "$1" is group 1 and so on, from the
     * highest group down so "$10" is not read as "$1" + "0". A matcher that does not match leaves
     * the path as it is.
     */
    static String replacePathWithMatcher(String path, Matcher matcher) {
        if (path == null || matcher == null) {
            return path;
        }
        matcher.reset();
        if (!matcher.find()) {
            return path;
        }
        String result = path;
        for (int i = matcher.groupCount(); i >= 1; i--) {
            String group = matcher.group(i);
            result = result.replace("$" + i, group == null ? "" : group);
        }
        return result;
    }
}
