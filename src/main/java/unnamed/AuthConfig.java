/*
 * Holds an app key, secret and token as public mutable fields.
 */
package unnamed;

public class AuthConfig {

    public String appKey;
    public String appSecret;
    public String appToken;
}
