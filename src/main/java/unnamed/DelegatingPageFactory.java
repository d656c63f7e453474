/*
 * Forwards page creation to a delegate factory that can be swapped at runtime on one shared
 * instance. Until setDelegate supplies a delegate, both creation methods return
 * IPage.DEFAULT_PAGE, so callers get a non-null page either way.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.taobao.monitor.procedure.IPage;
import com.taobao.monitor.procedure.IPageFactory;

public class DelegatingPageFactory implements IPageFactory {
    public static final DelegatingPageFactory INSTANCE = new DelegatingPageFactory();

    /**
     * Null until setDelegate is called. Setting it back to null brings back the default-page
     * fallback.
     */
    public IPageFactory delegate;

    public static DelegatingPageFactory getInstance() {
        return INSTANCE;
    }

    public void setDelegate(IPageFactory delegate) {
        this.delegate = delegate;
    }

    @NonNull
    @Override
    public IPage createPage(@NonNull View view, boolean isInitialContainer) {
        if (delegate != null) {
            return delegate.createPage(view, isInitialContainer);
        } else {
            return IPage.DEFAULT_PAGE;
        }
    }

    @NonNull
    @Override
    public IPage createStartedPage(@NonNull Fragment f, String pageName, String pageUrl, @NonNull View container, boolean isInitialContainer) {
        // Every argument, including a null pageName or pageUrl, is passed to the delegate
        // unchanged.
        if (delegate != null) {
            return delegate.createStartedPage(f, pageName, pageUrl, container, isInitialContainer);
        } else {
            return IPage.DEFAULT_PAGE;
        }
    }
}
