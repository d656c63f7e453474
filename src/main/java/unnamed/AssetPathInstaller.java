/*
 * Resolves string keys to files through the PathResolver and adds each file's path to the
 * context's AssetManager by reflection. installAssetPaths resolves every key first, then calls
 * addAssetPaths, which calls addAssetPath once per file; both set-level methods lock the instance.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.StrictMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class AssetPathInstaller {

    public final PathResolver resolver;

    public AssetPathInstaller(PathResolver resolver) {
        this.resolver = resolver;
    }

    public static final int addAssetPath(AssetManager assetManager, File file) {
        return (Integer) ReflectionUtil.invokeMethod(assetManager, "addAssetPath", Integer.class, String.class, file.getPath());
    }

    public synchronized void addAssetPaths(Context context, Set<File> filePaths) {
        AssetManager assets = context.getAssets();
        for (File file : filePaths) {
            addAssetPath(assets, file);
        }
    }

    public synchronized boolean installAssetPaths(Context context, Set<String> filePaths) {
        StrictMode.ThreadPolicy oldPolicy = null;
        try {
            // The prior policy is saved before disk checks are loosened so the finally block can
            // restore it; if saving throws, it stays null and nothing is restored.
            oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.allowThreadDiskReads();
            StrictMode.allowThreadDiskWrites();
        } catch (Exception ignored) {
        }

        try {
            // The HashSet drops duplicate files. Any exception while resolving or adding returns
            // false, but paths added before the failure stay added.
            Set<File> set = new HashSet<File>();
            for (String it : filePaths) {
                set.add(resolver.resolve(it));
            }
            addAssetPaths(context, set);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (oldPolicy != null) {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

}
