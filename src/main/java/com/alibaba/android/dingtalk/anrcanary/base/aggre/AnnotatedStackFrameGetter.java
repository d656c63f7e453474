/*
 * Unwraps an AnnotatedStackTraceElement frame to its plain StackTraceElement, returning null for a
 * null frame.
 */
package com.alibaba.android.dingtalk.anrcanary.base.aggre;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;

public class AnnotatedStackFrameGetter implements IStackFrameGetter {

    @Override
    public StackTraceElement getFrame(Object frame) {
        if (frame != null) {
            // Any non-null frame of another type fails this cast with ClassCastException.
            AnnotatedStackTraceElement element = (AnnotatedStackTraceElement) frame;
            return element.getStackTraceElement();
        }
        return null;
    }
}
