// Stand-in for the diagnosis SDK's file helper: deletes a file (or a folder with its contents); makes the
// folders a file path needs.
package com.alibaba.android.dingtalk.diagnosis.utils;

import java.io.File;

public final class GeneralFileUtils {
    private GeneralFileUtils() {
    }

    public static boolean makeDirs(String filePath) {
        File parent = filePath == null ? null : new File(filePath).getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
