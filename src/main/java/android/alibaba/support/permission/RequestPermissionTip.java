/*
 * Shows a top-of-screen banner that names the permissions being requested while the system dialog
 * is up. build makes a popup whose text lists each permission's description and anchors it to the
 * window's decor view. start shows it once that view is attached to a window, and the listener
 * returned by wrapPermissionResultListener hides it on any answer before passing the answer on.
 * Call build first, then start, and pass the wrapped listener to the permission request.
 */
package android.alibaba.support.permission;

import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import unnamed.PermissionDescriptionUtil;

/**
 * A banner at the top of the screen that says which permissions are being asked for and why,
 * shown while the system permission dialog is up and hidden when the answer arrives.
 */
public class RequestPermissionTip {

    private final Context context;
    /**
     * Null until a build call gets all its inputs, and anchor likewise.
     */
    private PopupWindow popupWindow;
    private View anchor;

    public RequestPermissionTip(Context context) {
        this.context = context;
    }

    /**
     * The given listener, which also hides the tip once the request is answered.
     */
    public OnPermissionResultListener wrapPermissionResultListener(final OnPermissionResultListener listener) {
        // Each of the three outcomes hides the banner first and then forwards the answer; a null
        // listener just hides it.
        return new OnPermissionResultListener() {
            @Override
            public void onSucceed(String[] permissions) {
                hide();
                if (listener != null) {
                    listener.onSucceed(permissions);
                }
            }

            @Override
            public void onFailed(String[] permissions) {
                hide();
                if (listener != null) {
                    listener.onFailed(permissions);
                }
            }

            @Override
            public void onNotAskAgain(String[] permissions) {
                hide();
                if (listener != null) {
                    listener.onNotAskAgain(permissions);
                }
            }
        };
    }

    public void build(Activity activity, String... permissions) {
        build(activity, activity.getWindow(), permissions);
    }

    public void build(Activity activity, Window window, String... permissions) {
        // With any input missing nothing is built, and a tip built earlier, if any, is kept.
        if (activity == null || window == null || permissions == null || permissions.length == 0) {
            return;
        }
        StringBuilder names = new StringBuilder();
        for (String permission : permissions) {
            String name = PermissionDescriptionUtil.getPermissionDescription(activity, permission);
            // A description already present in the text, even as part of a longer one, is skipped;
            // e.g. two permissions that share one description appear once.
            if (names.indexOf(name) < 0) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(name);
            }
        }
        TextView textView = new TextView(activity);
        // 16dp converted to pixels for this display.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLACK);
        // The joined descriptions fill the template's {{permission}} placeholder.
        textView.setText(PermissionDescriptionUtil.getRationaleTemplate().replace("{{permission}}", names));
        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        anchor = window.getDecorView();
    }

    public void start() {
        // Shows only after build, once the decor view has a window token (so it is attached), and
        // not a second time.
        if (popupWindow != null && anchor != null && anchor.getWindowToken() != null && !popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchor, Gravity.TOP, 0, 0);
        }
    }

    public void hide() {
        // Does nothing if the tip was never built or is already hidden.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
