// Stand-in for the maker's stream helper: opens a local image source (a path or file:// uri).
package com.alibaba.intl.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputStreamUtil {

    private InputStreamUtil() {
    }

    public static InputStream openStream(String path) throws IOException {
        if (path == null) {
            throw new IOException("no path");
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return new FileInputStream(new File(path));
    }

    public static InputStream openStream(File file) throws IOException {
        return new FileInputStream(file);
    }
}
