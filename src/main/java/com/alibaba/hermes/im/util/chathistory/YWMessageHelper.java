package com.alibaba.hermes.im.util.chathistory;

/**
 * The kinds of a chat history item, as {@link ImMessageHelper#convertHistoryMessage} converts them:
 * 0 text, 1 image, 2 audio, 3 video, -1 system line; the cloud-disk image (60) and video (62)
 * links go to the image and video converters; any other code is an unsupported message.
 */
public class YWMessageHelper {

    public static int getHistoryMsgType(int msgType) {
        switch (msgType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case -1:
                return msgType;
            case 60:
                return 1;
            case 62:
                return 3;
            default:
                return Integer.MIN_VALUE;
        }
    }
}
