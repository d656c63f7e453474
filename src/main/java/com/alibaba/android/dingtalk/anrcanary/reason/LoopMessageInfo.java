/*
 * Splits a looper message description into three parts: the handler class between the first "("
 * and ")", the callback class between the first "}" and "@", and the "what" text after the first
 * ":". A part whose markers are missing, misordered or enclose nothing falls back to "null", or to
 * "0" for what.
 */
package com.alibaba.android.dingtalk.anrcanary.reason;

public class LoopMessageInfo {
    private static final String NULL = "null";
    private final String callbackClass;
    private final String handlerClass;
    private final String what;

    public LoopMessageInfo(String messageString) {
        // indexOf takes character codes here: 40 is '(', 41 is ')', 125 is '}' and 64 is '@'.
        int openIndex = messageString.indexOf(40);
        int closeIndex = messageString.indexOf(41);
        int dataStartIndex = messageString.indexOf(125);
        int atIndex = messageString.indexOf(64);
        int dataIndex = messageString.indexOf(":");
        if (openIndex < 0 || closeIndex < 0 || closeIndex - openIndex <= 1) {
            this.handlerClass = "null";
        } else {
            String temp2 = messageString.substring(openIndex + 1, closeIndex);
            this.handlerClass = temp2.trim();
        }
        if (dataStartIndex < 0 || atIndex < 0 || atIndex - dataStartIndex <= 1) {
            this.callbackClass = "null";
        } else {
            this.callbackClass = messageString.substring(dataStartIndex + 1, atIndex).trim();
        }
        // A colon that is the last character leaves nothing to read, so what also falls back to
        // "0".
        if (dataIndex < 0 || messageString.length() - dataIndex <= 1) {
            this.what = "0";
            return;
        }
        String str = messageString.substring(dataIndex + 1);
        String temp3 = str.trim();
        this.what = temp3;
    }

    public String getCallbackClass() {
        return this.callbackClass;
    }

    public String getHandlerClass() {
        return this.handlerClass;
    }

    public String getWhat() {
        return this.what;
    }
}
