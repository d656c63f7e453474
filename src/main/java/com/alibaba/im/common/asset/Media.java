package com.alibaba.im.common.asset;

/**
 * A chat media item named by a media id: its kind ("image", "video", "voice", "file", "save"), where it
 * is (a url or a local path) and the message that carries it.
 */
public class Media {
    public String type;
    public String url;
    public String messageId;
}
