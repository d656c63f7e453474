/*
 * Adapts a ContextHolder to the Play Core zzcb interface, whose zza returns the holder's context
 * after passing it through Preconditions.checkNotNull.
 */
package unnamed;

import android.content.Context;

import com.google.android.play.core.splitinstall.internal.zzcb;

public final class SplitInstallContextProvider implements zzcb {

    public final ContextHolder contextHolder;

    public SplitInstallContextProvider(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    public final Context getContext() {
        Context context = contextHolder.getContext();
        Preconditions.checkNotNull(context);
        return context;
    }

    @Override
    public final Object zza() {
        return getContext();
    }
}
