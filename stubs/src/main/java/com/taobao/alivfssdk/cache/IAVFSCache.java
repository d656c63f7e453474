// Stand-in for the AVFS (file cache) SDK: one module's key-value cache of objects.
package com.taobao.alivfssdk.cache;

public interface IAVFSCache {
    <T> T objectForKey(String key, Class<T> type);

    boolean containObjectForKey(String key);

    boolean setObjectForKey(String key, Object value);

    boolean removeObjectForKey(String key);

    boolean removeAllObject();
}
