/*
 * Supplies a split-file verifier whose one check accepts any context, APK file and source
 * directory without looking at them.
 */
package unnamed;

import com.google.android.play.core.splitinstall.internal.zzar;

import java.io.File;

public final class AlwaysValidFileVerifier implements zzar {

    /**
     * Treats every split APK as valid.
     */
    @Override
    public final boolean zza(Object context, File apk, File sourceDir) {
        return true;
    }
}
