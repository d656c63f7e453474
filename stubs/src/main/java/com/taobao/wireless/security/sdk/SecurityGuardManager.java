// Stand-in for the SecurityGuard SDK's manager (com.taobao.wireless.security.sdk.SecurityGuardManager):
// it hands out the static-data store and static-data cipher. There is no security image here, so
// both components hold no keys (see their stand-ins).
package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;
import com.taobao.wireless.security.sdk.staticdatastore.IStaticDataStoreComponent;

public class SecurityGuardManager {
    private static final SecurityGuardManager INSTANCE = new SecurityGuardManager();

    public static SecurityGuardManager getInstance(Context context) {
        return INSTANCE;
    }

    private final IStaticDataStoreComponent store = new IStaticDataStoreComponent() {
        @Override
        public String getExtraData(String key) {
            return null;
        }
    };

    private final IStaticDataEncryptComponent cipher = new IStaticDataEncryptComponent() {
        @Override
        public String staticSafeEncrypt(int mode, String key, String data) {
            return null;
        }

        @Override
        public String staticSafeDecrypt(int mode, String key, String data) {
            return null;
        }
    };

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return store;
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return cipher;
    }
}
