// Stand-in for SecurityGuard's static-data cipher (mode and key name pick a key held in the
// security image). Without the image nothing can be encrypted or decrypted: the answer is null.
package com.taobao.wireless.security.sdk.staticdataencrypt;

public interface IStaticDataEncryptComponent {
    String staticSafeEncrypt(int mode, String key, String data);

    String staticSafeDecrypt(int mode, String key, String data);
}
