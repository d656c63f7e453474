/*
 * Implements the page manager interface by forwarding each lookup to a static delegate. While no
 * delegate is set, each lookup returns IPage.DEFAULT_PAGE, which keeps the @NonNull contract.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.taobao.monitor.procedure.IPage;
import com.taobao.monitor.procedure.IPageManager;

public class PageManagerDelegate implements IPageManager {
    /**
     * Static, so setDelegate on any instance replaces the delegate for all of them.
     */
    public static IPageManager delegate;

    /**
     * Shared instance; all instances forward to the same static delegate anyway.
     */
    public static PageManagerDelegate INSTANCE = new PageManagerDelegate();

    public void setDelegate(IPageManager delegate) {
        PageManagerDelegate.delegate = delegate;
    }

    @Override
    @NonNull
    public IPage getActivityPage(Activity activity) {
        // The delegate is read once into a local, so a concurrent setDelegate(null) between the
        // check and the call cannot cause a NullPointerException.
        IPageManager delegate = PageManagerDelegate.delegate;
        if (delegate == null) {
            return IPage.DEFAULT_PAGE;
        }
        return delegate.getActivityPage(activity);
    }

    @Override
    @NonNull
    public IPage getFragmentPage(Fragment fragmentPage) {
        IPageManager delegate = PageManagerDelegate.delegate;
        if (delegate == null) {
            return IPage.DEFAULT_PAGE;
        }
        return delegate.getFragmentPage(fragmentPage);
    }

    @Override
    @NonNull
    public IPage getPage(View view) {
        IPageManager delegate = PageManagerDelegate.delegate;
        if (delegate == null) {
            return IPage.DEFAULT_PAGE;
        }
        return delegate.getPage(view);
    }

    @NonNull
    @Override
    public IPage getPageGroup(View view) {
        IPageManager delegate = PageManagerDelegate.delegate;
        if (delegate == null) {
            return IPage.DEFAULT_PAGE;
        }
        return delegate.getPageGroup(view);
    }
}
