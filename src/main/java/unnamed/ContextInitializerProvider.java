/*
 * Each zza call takes a Context from the wrapped delegate and returns a new ContextInitializer;
 * the delegate must be a SplitInstallContextProvider or the cast throws.
 */
package unnamed;

import android.content.Context;

import com.google.android.play.core.splitinstall.internal.zzcb;

public final class ContextInitializerProvider
        implements zzcb {
    public final zzcb delegate;

    public ContextInitializerProvider(zzcb delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object zza() {
        Context context = ((SplitInstallContextProvider) this.delegate).getContext();
        return new ContextInitializer(context);
    }
}
