package android.alibaba.support.hybird.sdk.pojo;

/**
 * The answer of the page-version query (BizHybrid.queryPageVersions): the versions of the
 * server-rendered pages asked for. No caller reads a field of it yet.
 */
public class SSRPageVersionMap {
}
