/*
 * Holds social sign-in settings: an on/off flag plus one app id and secret pair per platform, kept
 * in a map keyed by platform. The register and setter methods return the same instance so calls
 * can be chained. A lookup for a platform that was never registered returns null.
 */
package android.alibaba.member.options;

import com.taobao.android.sns4android.SNSPlatform;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SNSSignInOption implements Serializable {

    private boolean mIsSNSSignInEnabled;

    /**
     * Registering the same platform again replaces its earlier config, because HashMap.put
     * overwrites the existing key.
     */
    private final Map<SNSPlatform, PlatformConfig> maps = new HashMap<>();

    public PlatformConfig getSnsPlatform(SNSPlatform request) {
        return maps.get(request);
    }

    public boolean isSNSSignInEnabled() {
        return mIsSNSSignInEnabled;
    }

    public SNSSignInOption registerSnsPlatform(SNSPlatform request, String appId, String appSecret) {
        PlatformConfig platformConfig = new PlatformConfig(appId, appSecret);
        maps.put(request, platformConfig);
        return this;
    }

    public SNSSignInOption setSNSSignInEnabled(boolean enabled) {
        mIsSNSSignInEnabled = enabled;
        return this;
    }

    @Override
    public String toString() {
        // Only the enable flag is printed; the registered platform configs and their secrets are
        // left out.
        return "SNSSignInOption{" +
                "mIsSNSSignInEnabled=" + mIsSNSSignInEnabled +
                '}';
    }

    /**
     * Immutable-by-convention pair of app id and secret for one platform; the fields are public,
     * so they can also be read directly.
     */
    public static class PlatformConfig implements Serializable {

        public String appId;
        public String appSecret;

        public PlatformConfig(String appId, String appSecret) {
            this.appId = appId;
            this.appSecret = appSecret;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppSecret() {
            return appSecret;
        }
    }
}
