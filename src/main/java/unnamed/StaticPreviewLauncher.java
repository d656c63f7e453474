package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the DinamicX engine's static template preview (a scanned "previewParam=templateMock"
 * code): the engine is not in this build, so it says so.
 */
public final class StaticPreviewLauncher {

    private StaticPreviewLauncher() {
    }

    public static void launch(Activity activity, String content) {
        Toast.makeText(activity, "DinamicX preview is not available in this build", Toast.LENGTH_SHORT).show();
    }
}
