/*
 * Adapts the split-install loader interface to DexInstaller: zza forwards to install and zzb to
 * loadDex, passing each argument through and returning loadDex's result.
 */
package unnamed;

import com.google.android.play.core.splitinstall.internal.zzan;

import java.io.File;
import java.util.Set;

public final class DexLoaderBridge implements zzan {
  @Override
  public final void zza(ClassLoader classLoader, Set set) {
    DexInstaller.install(classLoader, set);
  }

  @Override
  public final boolean zzb(ClassLoader classLoader, File file, File file2, boolean z) {
    return DexInstaller.loadDex(classLoader, file, file2, z);
  }
}
