// Stand-in for the ANR canary SDK's stack getter: a thread's annotated stack (VMStack, see ACUtils), or where
// that is absent its plain stack with no lock details.
package com.alibaba.android.dingtalk.anrcanary.base.stack;

import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;

public final class ForceThreadStackTraceGetterFactory {
    public interface Getter {
        AnnotatedStackTraceElement[] get(Thread thread);
    }

    private static final Getter IMPL = new Getter() {
        @Override
        public AnnotatedStackTraceElement[] get(Thread thread) {
            AnnotatedStackTraceElement[] annotated = ACUtils.getAnnotatedThreadStack(thread);
            if (annotated != null) {
                return annotated;
            }
            StackTraceElement[] plain = thread.getStackTrace();
            AnnotatedStackTraceElement[] out = new AnnotatedStackTraceElement[plain.length];
            for (int i = 0; i < plain.length; i++) {
                out[i] = new AnnotatedStackTraceElement(plain[i], null, null);
            }
            return out;
        }
    };

    private ForceThreadStackTraceGetterFactory() {
    }

    public static Getter getImpl() {
        return IMPL;
    }
}
