package unnamed;

/**
 * An OSS upload token as the gateway issues it: the bucket and endpoint to upload to, the object
 * key prefix uploads go under, and the temporary credentials (expiredTime in epoch milliseconds).
 */
public class PreparedOssToken {
    public String bucket;
    public String endPoint;
    public String pathPrefix;
    public Credentials credentials = new Credentials();

    public static class Credentials {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public String expiredTime;
    }
}
