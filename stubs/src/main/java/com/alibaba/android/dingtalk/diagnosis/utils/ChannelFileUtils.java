// Stand-in for the diagnosis SDK's text file helper: whole-file read ("" when absent or unreadable)
// and write (parent folders made).
package com.alibaba.android.dingtalk.diagnosis.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ChannelFileUtils {
    private ChannelFileUtils() {
    }

    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean writeFile(String path, String text) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
