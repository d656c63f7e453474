package unnamed;

import android.content.pm.ActivityInfo;

import com.galnetra.android.app.R;

/**
 * How base screens are set up: their orientation and their theme, with or without the action
 * mode drawn over the toolbar.
 */
public class SupportModuleOptions {

    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public int getActionModeOverlayTheme() {
        return R.style.AppTheme_ActionModeOverlay;
    }

    public int getDefaultTheme() {
        return R.style.AppTheme;
    }
}
