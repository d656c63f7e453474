/*
 * Disk trimmable registry that ignores every registration and removal, so trimmables handed to it
 * are never stored or called. getInstance lazily creates one shared instance.
 */
package unnamed;

import com.taobao.alivfssdk.fresco.common.disk.DiskTrimmable;
import com.taobao.alivfssdk.fresco.common.disk.DiskTrimmableRegistry;

/**
 * No-op disk trimmable registry
 */
public class NoOpDiskTrimmableRegistry implements DiskTrimmableRegistry {

    public static NoOpDiskTrimmableRegistry instance;

    /**
     * Creates the object on the first call while holding the class lock; later calls return that
     * same object unless the public field has been reassigned.
     */
    public static synchronized NoOpDiskTrimmableRegistry getInstance() {
        if (instance == null) {
            instance = new NoOpDiskTrimmableRegistry();
        }
        return instance;
    }

    @Override
    public void registerDiskTrimmable(DiskTrimmable trimmable) {
        // no-op
    }

    @Override
    public void unregisterDiskTrimmable(DiskTrimmable trimmable) {
        // no-op
    }
}
