// Stand-in for the AVFS cache's (Fresco-derived) disk-trimmable marker: a store that can give
// back disk space when the registry asks.
package com.taobao.alivfssdk.fresco.common.disk;

public interface DiskTrimmable {
}
