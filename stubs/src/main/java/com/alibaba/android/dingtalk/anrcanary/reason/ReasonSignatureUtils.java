// Stand-in for the ANR canary SDK's signatures: a message's text without its changing parts (hex addresses
// and numbers), so the same task gives the same signature; a task's signature joins that with its component
// and key frame ("|"-separated, a form of this build's own); a waiting message's joins its target, callback
// and what.
package com.alibaba.android.dingtalk.anrcanary.reason;

import com.alibaba.android.dingtalk.anrcanary.data.PendingTaskInfo;

public final class ReasonSignatureUtils {
    private ReasonSignatureUtils() {
    }

    public static String getMessageSignature(String message) {
        if (message == null) {
            return "";
        }
        return message.replaceAll("0x[0-9a-fA-F]+|@[0-9a-fA-F]+|\\d+", "#");
    }

    public static String getTaskSignature(String message, String componentName, StackTraceElement keyElement) {
        return getMessageSignature(message) + "|" + (componentName == null ? "" : componentName) + "|"
                + (keyElement == null ? "" : keyElement.getClassName() + "." + keyElement.getMethodName());
    }

    public static String getPendingTaskInfoSignature(PendingTaskInfo info) {
        if (info == null) {
            return "";
        }
        if (info.isBarrier()) {
            return "barrier";
        }
        return info.getTargetClass() + "|" + (info.getCallbackClass() == null ? "" : info.getCallbackClass()) + "|"
                + info.getWhat();
    }
}
