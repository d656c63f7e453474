// Stand-in for the ANR canary SDK's key-method finder: in each sampled stack the key frame is the topmost
// frame outside the platform and Java/Kotlin libraries; the key frame found in most samples wins. Its
// summary counts the samples, the key frame's mean depth (0 top .. 1 bottom) and its share of the samples.
package com.alibaba.android.dingtalk.anrcanary.reason;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.data.StackInfo;
import com.alibaba.android.dingtalk.anrcanary.data.StackTraceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StackKeyMethodGetter {
    private static final String[] SYSTEM_PREFIXES = {"java.", "javax.", "jdk.", "sun.", "libcore.", "dalvik.",
            "android.", "androidx.", "com.android.", "kotlin.", "kotlinx."};

    private final List<StackTraceInfo> stackList;

    public StackKeyMethodGetter(List<StackTraceInfo> stackList) {
        this.stackList = stackList;
    }

    static int keyFrameIndex(AnnotatedStackTraceElement[] frames) {
        if (frames == null) {
            return -1;
        }
        outer:
        for (int i = 0; i < frames.length; i++) {
            StackTraceElement e = frames[i] == null ? null : frames[i].getStackTraceElement();
            if (e == null) {
                continue;
            }
            for (String p : SYSTEM_PREFIXES) {
                if (e.getClassName().startsWith(p)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public StackInfo getMaxStackInfo(String messageStr) {
        int total = stackList == null ? 0 : stackList.size();
        Map<String, int[]> counts = new HashMap<>();
        Map<String, StackTraceElement> elements = new HashMap<>();
        Map<String, Float> depths = new HashMap<>();
        String top = null;
        if (stackList != null) {
            for (StackTraceInfo info : stackList) {
                AnnotatedStackTraceElement[] frames = info == null ? null : info.getStackTraceElements();
                int i = keyFrameIndex(frames);
                if (i < 0) {
                    continue;
                }
                StackTraceElement e = frames[i].getStackTraceElement();
                String key = e.getClassName() + "." + e.getMethodName();
                int[] c = counts.get(key);
                if (c == null) {
                    c = new int[1];
                    counts.put(key, c);
                    elements.put(key, e);
                    depths.put(key, 0f);
                }
                c[0]++;
                depths.put(key, depths.get(key) + (frames.length <= 1 ? 0f : (float) i / (frames.length - 1)));
                if (top == null || c[0] > counts.get(top)[0]) {
                    top = key;
                }
            }
        }
        if (top == null) {
            return new StackInfo(total, 0f, 0f);
        }
        int n = counts.get(top)[0];
        StackInfo info = new StackInfo(total, depths.get(top) / n, (float) n / total);
        info.setKeyElement(elements.get(top));
        return info;
    }

    public StackTraceElement extractKeyElement(StackInfo stackInfo) {
        return stackInfo == null ? null : stackInfo.getKeyElement();
    }
}
