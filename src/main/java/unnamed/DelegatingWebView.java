/*
 * Forwards web-view detection and load progress to a swappable delegate, reached through the
 * shared INSTANCE; with no delegate set, no view counts as a web view and progress reads 0.
 */
package unnamed;

import android.view.View;

import com.taobao.monitor.impl.data.IWebView;

public class DelegatingWebView implements IWebView {
    public static final DelegatingWebView INSTANCE = new DelegatingWebView();

    public IWebView delegate;

    public DelegatingWebView setDelegate(IWebView delegate) {
        this.delegate = delegate;
        return this;
    }

    @Override
    public boolean isWebView(View view) {
        // The field is read once into a local, so the null check and the call use the same
        // delegate.
        IWebView delegate = this.delegate;
        return delegate != null && delegate.isWebView(view);
    }

    @Override
    public int webViewProgress(View view) {
        IWebView delegate = this.delegate;
        return delegate != null ? delegate.webViewProgress(view) : 0;
    }
}
