/*
 * Wraps another provider: its result is cast to SplitInstallInfo and checked for null before being
 * returned.
 */
package unnamed;

import com.google.android.play.core.splitinstall.internal.zzcb;

public final class ValidatedSplitProvider implements zzcb {
    public final ContextHolder validator;
    public final zzcb provider;

    public ValidatedSplitProvider(ContextHolder validator, zzcb provider) {
        this.validator = validator;
        this.provider = provider;
    }

    @Override
    public final Object zza() {
        // A result of any other type fails this cast with ClassCastException.
        SplitInstallInfo split = (SplitInstallInfo)this.provider.zza();
        Preconditions.checkNotNull(split);
        return split;
    }
}
