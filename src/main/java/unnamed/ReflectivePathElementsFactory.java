/*
 * Implements zzax by calling makePathElements on the given dex path list by reflection, passing
 * only the file list; optimizedDirectory and suppressedExceptions are not forwarded.
 */
package unnamed;

import com.google.android.play.core.splitinstall.internal.zzax;

import java.io.File;
import java.util.List;

public final class ReflectivePathElementsFactory implements zzax {
  @Override
  public final Object[] zza(Object dexPathList, List files, File optimizedDirectory,
      List suppressedExceptions) {
    return (Object[]) ReflectionHelper.invokeMethod(dexPathList, "makePathElements", Object[].class,
        List.class, files);
  }
}
