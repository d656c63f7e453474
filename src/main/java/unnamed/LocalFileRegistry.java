package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocalFileRegistry {
    public static Map<String, String> urlMap;

    /**
     * 根据注册的key，获取其本地文件地址
     */
    public static String getFileUrl(String key) {
        // A null map or an empty key returns null without taking the lock.
        if (urlMap == null || TextUtils.isEmpty(key)) {
            return null;
        }
        synchronized (LocalFileRegistry.class) {
            if (urlMap.containsKey(key)) {
                return urlMap.get(key);
            } else {
                return null;
            }
        }
    }

    /**
     * 新增本地文件注册，文件不存在时返回false
     */
    public static boolean registerLocalFile(String path, String key) {
        synchronized (LocalFileRegistry.class) {
            if (urlMap == null) {
                urlMap = new HashMap<>();
            }
            // Existence is checked only at registration, so a file deleted later stays registered.
            // A missing file returns false and leaves any earlier entry for the key unchanged.
            File localFile = new File(path);
            if (!localFile.exists()) {
                return false;
            }
            urlMap.put(key, "File://" + path);
            return true;
        }
    }

    /**
     * 删除本地文件的注册
     */
    public static void removeLocalFile(String key) {
        if (urlMap == null) {
            return;
        }
        synchronized (LocalFileRegistry.class) {
            if (urlMap.containsKey(key)) {
                urlMap.remove(key);
            }
        }
    }
}
