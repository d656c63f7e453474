/*
 * Adapts the Security Guard static data encryption component to IEncypt, encrypting and decrypting
 * strings with the mode and key fixed at construction. The two-argument constructor uses mode 16.
 * If the manager passed in is null, encryptComponent stays null and both calls throw
 * NullPointerException.
 */
package unnamed;

import android.alibaba.support.security.IEncypt;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

public class StaticDataEncryptor implements IEncypt {

    public IStaticDataEncryptComponent encryptComponent;
    public String encryptKey;
    public int encryptMode;

    public StaticDataEncryptor(SecurityGuardManager securityGuardManager, String key) {
        this(securityGuardManager, 16, key);
    }

    public StaticDataEncryptor(SecurityGuardManager securityGuardManager, int mode, String key) {
        if (securityGuardManager != null) {
            encryptComponent = securityGuardManager.getStaticDataEncryptComp();
        }
        this.encryptMode = mode;
        this.encryptKey = key;
    }

    @Override
    public String decypt(String text) {
        return encryptComponent.staticSafeDecrypt(this.encryptMode, this.encryptKey, text);
    }

    @Override
    public String encypt(String text) {
        return encryptComponent.staticSafeEncrypt(this.encryptMode, this.encryptKey, text);
    }
}
