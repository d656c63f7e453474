// Stand-in for WindVane's web view UI model (error and loading views over the page). o(View) and
// p(View) are the names the project's code calls: o sets the error view, p the loading view,
// f shows the loading view.
package android.taobao.windvane.webview;

import android.view.View;
import android.view.ViewGroup;

public class WVUIModel {
    private final ViewGroup host;
    private View errorView;
    private View loadingView;
    private boolean loadingShown;

    public WVUIModel(ViewGroup host) {
        this.host = host;
    }

    public void o(View view) {
        errorView = view;
    }

    /** Shows the loading view while the page loads. */
    public void f() {
        loadingShown = true;
    }

    public boolean isLoadingShown() {
        return loadingShown;
    }

    public void p(View view) {
        loadingView = view;
    }

    public View getErrorView() {
        return errorView;
    }

    public View getLoadingView() {
        return loadingView;
    }
}
