/*
 * Keeps its view only weakly, so getViewRef returns null before setViewRef is called or after the
 * view is collected.
 */
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

public class PageViewHolder extends AbilityContext {
    private WeakReference<View> viewRef;

    public View getViewRef() {
        return viewRef == null || viewRef.get() == null ? null : viewRef.get();
    }

    public void setViewRef(View view) {
        viewRef = new WeakReference<>(view);
    }
}
