// Stand-in for the ANR canary SDK's component lookup: the class of the key frame (see StackKeyMethodGetter)
// of the latest sampled stack that has one; else the handler or callback class named in the message text
// ("(...)" or "callback=..."); else null.
package com.alibaba.android.dingtalk.anrcanary.reason;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.data.StackTraceInfo;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ComponentNameGetter {
    private static final Pattern MESSAGE_CLASS = Pattern.compile("callback=([\\w.$]+)|\\(([\\w.$]+)\\)");

    private ComponentNameGetter() {
    }

    public static String getComponentName(List<StackTraceInfo> stackList, String messageStr) {
        if (stackList != null) {
            for (int n = stackList.size() - 1; n >= 0; n--) {
                StackTraceInfo info = stackList.get(n);
                AnnotatedStackTraceElement[] frames = info == null ? null : info.getStackTraceElements();
                int i = StackKeyMethodGetter.keyFrameIndex(frames);
                if (i >= 0) {
                    return frames[i].getStackTraceElement().getClassName();
                }
            }
        }
        if (messageStr != null) {
            Matcher m = MESSAGE_CLASS.matcher(messageStr);
            if (m.find()) {
                return m.group(1) != null ? m.group(1) : m.group(2);
            }
        }
        return null;
    }
}
