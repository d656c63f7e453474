/*
 * Wraps one HybridWebView, which it creates itself, in a swipe-to-refresh layout. A pull reloads
 * through the hybrid fragment when one was given, otherwise through the web view. The spinner is
 * cleared when page progress reaches 100 or when the reload throws. The scroll-up callback asks
 * the web view's core view whether it can scroll up, so a pull starts a refresh only at the top of
 * the page.
 */
package android.alibaba.support.hybird.view;

import android.alibaba.support.hybird.plugin.IHybridFragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.material.swiperefreshlayout.SwipeRefreshLayoutNoCrash;
import com.uc.webview.export.WebView;

import unnamed.HybridWebChromeClient;

public class PullToRefreshWebView extends SwipeRefreshLayoutNoCrash {

    private HybridWebView mHybridWebView;
    /**
     * A reload that succeeds leaves the spinner running until the progress callback reports 100;
     * only an exception stops it here.
     */
    private final OnRefreshListener defaultOnRefreshListener = new OnRefreshListener() {

        @Override
        public void onRefresh() {
            try {
                if (mHybridFragment != null) {
                    mHybridFragment.reload();
                    return;
                }
                if (mHybridWebView != null) {
                    mHybridWebView.reload();
                    return;
                }
            } catch (Exception e) {
                setRefreshing(false);
            }
        }
    };
    /**
     * Null when built with the three-argument constructor; onRefresh reads it only when the
     * refresh runs, so its place after the listener does no harm.
     */
    private IHybridFragment mHybridFragment;

    public PullToRefreshWebView(Context context,
                                WebViewType type,String uri) {
        super(context);
        init(context, type, uri, null);
    }

    private void init(@NonNull Context context,
                      @NonNull WebViewType type,String uri, IHybridFragment fragment) {
        // Field initializers such as the refresh listener and scroll callback have already run
        // when a constructor calls this, so both are non-null here.
        setColorSchemeResources(R.color.dpl_colorPrimary);
        mHybridWebView = createRefreshableView(context, type,uri);
        this.mHybridFragment = fragment;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mHybridWebView, lp);
        setOnRefreshListener(defaultOnRefreshListener);
        setOnChildScrollUpCallback(webViewCanScrollCallback);
        // A page load reaching progress 100 ends the refresh spinner.
        mHybridWebView.setWebChromeClient(new HybridWebChromeClient(context) {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                if (progress == 100) {
                    PullToRefreshWebView.this.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Called from init during construction, so a subclass override runs before that subclass's own
     * fields are set.
     */
    @NonNull
    public HybridWebView createRefreshableView(Context context, WebViewType type,String uri) {
        return new HybridWebView(context, type,uri);
    }

    public HybridWebView getRefreshableView() {
        return mHybridWebView;
    }

    public PullToRefreshWebView(Context context,
                                WebViewType type,
                                String uri,
                                IHybridFragment fragment) {
        super(context);
        init(context, type,uri, fragment);
    }

    private final OnChildScrollUpCallback webViewCanScrollCallback = new OnChildScrollUpCallback() {
        @Override
        public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
            HybridWebView webView = getRefreshableView();
            if (webView != null) {
                View coreView = webView.getCoreView();
                // Without a core view the content counts as at the top, so a pull may start a
                // refresh.
                if (coreView == null) {
                    return false;
                }
                // Direction -1 asks about scrolling up; true means the page is not at the top, and
                // the layout then leaves the gesture to the web view.
                return coreView.canScrollVertically(-1);
            }
            return false;
        }
    };
}
