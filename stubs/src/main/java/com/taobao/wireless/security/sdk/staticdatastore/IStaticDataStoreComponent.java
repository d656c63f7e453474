// Stand-in for SecurityGuard's static-data store (values kept in the security image, read by key).
// Without the image every key reads as null.
package com.taobao.wireless.security.sdk.staticdatastore;

public interface IStaticDataStoreComponent {
    String getExtraData(String key);
}
