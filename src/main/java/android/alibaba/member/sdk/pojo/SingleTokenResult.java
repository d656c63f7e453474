package android.alibaba.member.sdk.pojo;

/**
 * A one-time token for a scene and how long it stays valid.
 */
public class SingleTokenResult {
    public String chatToken;
    public long validTime;
}
