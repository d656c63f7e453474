// Stand-in for the AVFS cache's (Fresco-derived) registry of disk-trimmable stores.
package com.taobao.alivfssdk.fresco.common.disk;

public interface DiskTrimmableRegistry {
    void registerDiskTrimmable(DiskTrimmable trimmable);

    void unregisterDiskTrimmable(DiskTrimmable trimmable);
}
