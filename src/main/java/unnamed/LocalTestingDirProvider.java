/*
 * Reads the app's "local_testing_dir" meta-data value and returns it as a File under the app's
 * external files directory, or null when the package, meta-data or value is missing.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import androidx.annotation.Nullable;

import com.google.android.play.core.splitinstall.internal.zzcb;

import java.io.File;

public final class LocalTestingDirProvider implements zzcb {

    public final zzcb delegate;

    public LocalTestingDirProvider(zzcb delegate) {
        this.delegate = delegate;
    }

    @Override
    @Nullable
    public final Object zza() {
        // Throws ClassCastException unless the delegate is a SplitInstallContextProvider.
        Context context = ((SplitInstallContextProvider) this.delegate).getContext();
        BaseBundle metaData;
        try {
            // 128 is PackageManager.GET_META_DATA; without it metaData would not be filled in.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (metaData == null) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String string = metaData.getString("local_testing_dir");
        if (string != null) {
            return new File(context.getExternalFilesDir(null), string);
        }
        return null;
    }
}
