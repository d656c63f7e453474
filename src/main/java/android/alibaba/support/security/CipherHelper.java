package android.alibaba.support.security;

/**
 * The app's protected data store. The security component that backs it is not part of this
 * build, so the store holds no values and every key reads as null.
 */
public class CipherHelper {

    private static final CipherHelper INSTANCE = new CipherHelper();

    private final IStorage dataStore = new IStorage() {
        @Override
        public String getData(String key) {
            return null;
        }
    };

    public static CipherHelper getInstance() {
        return INSTANCE;
    }

    public IStorage getDataStore() {
        return dataStore;
    }

    /**
     * Encrypts with the security component's key; without that component nothing can be
     * encrypted, so the result is null.
     */
    public String encrypt(String value) {
        return null;
    }

    /**
     * Decrypts what encrypt wrote; without the security component nothing was written, so null.
     */
    public String decrypt(String value) {
        return null;
    }
}
