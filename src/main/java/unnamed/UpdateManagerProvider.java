/*
 * Provider that builds a new UpdateManagerImpl on every zza call, from a context and a
 * ProviderConfig obtained from two other providers.
 */
package unnamed;

import android.content.Context;

import com.google.android.play.core.appupdate.internal.zzaf;

public final class UpdateManagerProvider implements zzaf {

    public final zzaf contextFactory;
    public final zzaf stateFactory;

    public UpdateManagerProvider(zzaf contextFactory, zzaf stateFactory) {
        this.contextFactory = contextFactory;
        this.stateFactory = stateFactory;
    }

    @Override
    public final Object zza() {
        // The casts assume contextFactory is a ContextSource and that stateFactory yields a
        // ProviderConfig; otherwise a ClassCastException is thrown.
        Context context = ((ContextSource) contextFactory).getContext();
        ProviderConfig providerConfig = (ProviderConfig) stateFactory.zza();
        return new UpdateManagerImpl(context, providerConfig);
    }
}
