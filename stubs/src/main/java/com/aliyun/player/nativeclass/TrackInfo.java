// Stand-in for the Aliyun player's stream track record.
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type { TYPE_VIDEO, TYPE_AUDIO, TYPE_SUBTITLE, TYPE_VOD }

    public Type type = Type.TYPE_VIDEO;
    public String codecName = "";

    public Type getType() {
        return type;
    }
}
