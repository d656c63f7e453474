// Stand-in for the ANR canary SDK's message signature: a message's text without its changing parts
// (hex addresses and numbers), so the same task gives the same signature.
package com.alibaba.android.dingtalk.anrcanary.reason;

public final class ReasonSignatureUtils {
    private ReasonSignatureUtils() {
    }

    public static String getMessageSignature(String message) {
        if (message == null) {
            return "";
        }
        return message.replaceAll("0x[0-9a-fA-F]+|@[0-9a-fA-F]+|\\d+", "#");
    }
}
