package android.alibaba.support.fs2.oss;

/** What the file transport needs to put one object on OSS: bucket, endpoint and temporary credentials. */
public class OssToken {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String bucket;
    public String endPoint;
}
