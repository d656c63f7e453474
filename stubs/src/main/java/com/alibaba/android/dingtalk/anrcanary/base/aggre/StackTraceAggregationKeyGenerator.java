// Stand-in for the ANR canary SDK's aggregation key of a stack frame: "class.method"; with the skip flag,
// frames of the platform and the Java library are skipped; a missing frame is the bottom. The annotated-frame
// getter is the tree's own AnnotatedStackFrameGetter (found by name, as it lives in the app). Configured
// ignore rules are kept.
package com.alibaba.android.dingtalk.anrcanary.base.aggre;

public final class StackTraceAggregationKeyGenerator {
    public static final IStackFrameGetter ANNOTATED_STACK_FRAME_GETTER = newGetter();

    private static final String[] SYSTEM_PREFIXES = {"java.", "javax.", "jdk.", "sun.", "libcore.", "dalvik.",
            "android.", "androidx.", "com.android.", "kotlin.", "kotlinx."};

    private static final java.util.List<Object> IGNORE_RULES = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void addIgnoreRule(java.util.List<?> rules) {
        if (rules != null) {
            IGNORE_RULES.addAll(rules);
        }
    }

    private StackTraceAggregationKeyGenerator() {
    }

    private static IStackFrameGetter newGetter() {
        try {
            return (IStackFrameGetter) Class.forName(
                    "com.alibaba.android.dingtalk.anrcanary.base.aggre.AnnotatedStackFrameGetter").newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Result getStackTraceFrameKeyString(StackTraceElement frame, boolean skipSystemFrames) {
        if (frame == null) {
            return Result.IGNORE_BOTTOM;
        }
        String cls = frame.getClassName();
        if (skipSystemFrames) {
            for (String p : SYSTEM_PREFIXES) {
                if (cls.startsWith(p)) {
                    return Result.IGNORE_ELEMENT;
                }
            }
        }
        return new Result(cls + "." + frame.getMethodName());
    }
}
