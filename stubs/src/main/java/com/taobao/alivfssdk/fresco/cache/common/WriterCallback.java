// Stand-in for the AVFS file cache's (Fresco-derived) writer: writes one entry's bytes into the
// stream the cache opens for it.
package com.taobao.alivfssdk.fresco.cache.common;

import java.io.IOException;
import java.io.OutputStream;

public interface WriterCallback {
    OutputStream write(OutputStream outputStream) throws IOException;
}
