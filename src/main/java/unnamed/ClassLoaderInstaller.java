/*
 * Implements the split-install class-loader hooks by delegating to SplitClassLoaderHelper: zza
 * installs files into a class loader, zzb loads dex from a source file into an output directory.
 */
package unnamed;

import com.google.android.play.core.splitinstall.internal.zzan;

import java.io.File;
import java.util.Set;

public final class ClassLoaderInstaller implements zzan {
  @Override
  public final void zza(ClassLoader classloader, Set files) {
    SplitClassLoaderHelper.install(classloader, files);
  }

  @Override
  public final boolean zzb(ClassLoader classLoader, File sourceFile, File outputDir, boolean cleanMonolithicFiles) {
    return SplitClassLoaderHelper.loadDex(classLoader, sourceFile, outputDir, cleanMonolithicFiles, new DexElementsFactory(), "zip", new DexElementsValidator());
  }
}
