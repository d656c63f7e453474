package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.play.core.splitinstall.SplitInstallManager;

public final class SplitInstallManagerProvider2 {
  @NonNull
  public static SplitInstallManager getSplitInstallManager(@NonNull Context context) {
    // Takes the manager from the component SplitInstallManagerProvider returns for this context.
    return SplitInstallManagerProvider.get(context).splitInstallManager();
  }
}
