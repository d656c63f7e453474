package android.alibaba.support.hybird.ssrpage.base;

/**
 * Where a server-rendered page index came from: the remote config, or an API/page request
 * (including the list built into the app).
 */
public enum SSRPageIndexType {
    orange,
    api
}
