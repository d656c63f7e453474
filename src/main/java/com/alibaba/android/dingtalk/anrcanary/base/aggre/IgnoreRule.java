/*
 * Decides whether one stack line, once trimmed of surrounding whitespace, begins with a configured
 * prefix; a TOP_ELEMENT rule also requires the caller to mark the line as the top frame.
 */
package com.alibaba.android.dingtalk.anrcanary.base.aggre;

import android.text.TextUtils;

public class IgnoreRule {
    private final IgnoreType mType;
    private final String mStartKey;

    public IgnoreRule(IgnoreType type, String startKey) {
        mType = type;
        mStartKey = startKey;
    }

    public IgnoreType getType() {
        return mType;
    }

    public boolean isMatch(String stack, boolean isTopElement) {
        // Null or empty lines never match.
        if (TextUtils.isEmpty(stack)) {
            return false;
        }

        String trimStack = stack.trim();
        if (!trimStack.startsWith(mStartKey)) {
            return false;
        }

        if (IgnoreType.TOP_ELEMENT.equals(mType) && !isTopElement) {
            return false;
        }

        return true;
    }
}
