/*
 * Returns the object held by ContextHolder when asked through zza, passing it to
 * Preconditions.checkNotNull before handing it back.
 */
package unnamed;

import com.google.android.play.core.splitinstall.internal.zzcb;

public final class SplitTaskSupplier implements zzcb {
    public final ContextHolder taskSource;

    public SplitTaskSupplier(ContextHolder contextHolder) {
        this.taskSource = contextHolder;
    }

    @Override  // com.google.android.play.core.splitinstall.internal.zzcb
    public final Object zza() {
        Object mtop = this.taskSource.getMtop();
        Preconditions.checkNotNull(mtop);
        return mtop;
    }
}
