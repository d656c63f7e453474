// Stand-in for the ANR canary SDK's file helper: whole-file text write (creating parent folders) and read.
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Failures never throw: writeFile returns false and readFile null, an unknown charset included.
 */
public final class ACFileUtils {
    private ACFileUtils() {
    }

    public static boolean writeFile(File file, String data, String charset) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            Files.write(file.toPath(), data.getBytes(Charset.forName(charset)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String readFile(File file, String charset) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
        } catch (Exception e) {
            return null;
        }
    }
}
