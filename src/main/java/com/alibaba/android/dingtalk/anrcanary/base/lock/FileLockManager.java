/*
 * Hands out one FileLock per absolute file path, so all callers in the process share the same hold
 * counts; a null file yields null.
 */
package com.alibaba.android.dingtalk.anrcanary.base.lock;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileLockManager {
    private final static Map<String, FileLock> sFileLockMap = new ConcurrentHashMap<String, FileLock>();

    public static FileLock getFileLock(File file) {
        if (file == null) {
            return null;
        }

        String path = file.getAbsolutePath();
        FileLock fileLock = sFileLockMap.get(path);
        if (fileLock != null) {
            return fileLock;
        }

        // The second lookup under the map's monitor keeps two racing callers from creating
        // separate FileLock objects for one path.
        synchronized (sFileLockMap) {
            fileLock = sFileLockMap.get(path);
            if (fileLock == null) {
                fileLock = new FileLock(file);
                sFileLockMap.put(path, fileLock);
            }
        }

        return fileLock;
    }
}
