package unnamed;

import android.alibaba.support.hybird.CommonHybridActivity;

import java.lang.ref.WeakReference;

/**
 * Page-level helper of a hybrid page: the request code of a page callback and what follows when the
 * app bar is hidden.
 */
public class HybridPresenter {
    private final WeakReference<CommonHybridActivity> activity;
    private boolean appbarHidden;

    public HybridPresenter(CommonHybridActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** The same code the common bridge opened the native page with (RequestCodeHelper). */
    public static int getRequestCode(String callbackId) {
        return RequestCodeHelper.fromCallbackId(callbackId);
    }

    /** The page runs without the app bar: its content reaches the top of the window. */
    public void onAppbarHidden() {
        appbarHidden = true;
    }

    public boolean isAppbarHidden() {
        return appbarHidden;
    }

    public CommonHybridActivity getActivity() {
        return activity.get();
    }
}
