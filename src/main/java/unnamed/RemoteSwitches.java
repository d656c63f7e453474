/*
 * Forwards every Switches call except getType to a delegate that the subclass builds in
 * createDelegate. The delegate is created and initialized by the first forwarding call, since each
 * one runs maybeInit first. isSwitchOpen also remembers non-null answers per switch name. Later
 * lookups of that name are answered from the map without asking the delegate.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.taobao.android.ab.api.VariationSet;
import com.taobao.android.ab.internal.switches.Switches;
import com.taobao.android.ab.internal.variation.NamedVariationSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class RemoteSwitches implements Switches {
    public final AtomicReference<Switches> delegateRef = new AtomicReference<>(null);
    public final Map<String, Boolean> switchCache = new ConcurrentHashMap();

    public abstract Switches createDelegate(@NonNull Context context);

    @Override // com.taobao.android.ab.internal.switches.Switches
    public String getType() {
        return "Remote";
    }

    @Override // com.taobao.android.ab.internal.switches.Switches
    public void maybeInit(@NonNull Context context) {
        // Racing threads may each build a delegate, but only the one stored by compareAndSet is
        // initialized and used.
        if (this.delegateRef.get() == null && this.delegateRef.compareAndSet(null, createDelegate(context))) {
            this.delegateRef.get().maybeInit(context);
        }
    }

    @Override // com.taobao.android.ab.internal.switches.Switches
    public void watchForRevision(@NonNull Context context, @NonNull Map<String, Object> map) {
        maybeInit(context);
        this.delegateRef.get().watchForRevision(context, map);
    }

    @Override // com.taobao.android.ab.internal.switches.Switches
    public void turnSwitchValue(@NonNull Context context, @NonNull String str, boolean z) {
        maybeInit(context);
        this.delegateRef.get().turnSwitchValue(context, str, z);
    }

    @Override // com.taobao.android.ab.internal.switches.Switches
    public Map<String, NamedVariationSet> getVariationSetMap(@NonNull Context context) {
        maybeInit(context);
        return this.delegateRef.get().getVariationSetMap(context);
    }

    @Override // com.taobao.android.ab.internal.switches.Switches
    public VariationSet getVariations(@NonNull Context context) {
        maybeInit(context);
        return this.delegateRef.get().getVariations(context);
    }

    @Override // com.taobao.android.ab.internal.switches.Switches
    public Boolean isSwitchOpen(@NonNull Context context, @NonNull String str) {
        maybeInit(context);
        Boolean bool = this.switchCache.get(str);
        if (bool != null) {
            return bool;
        }
        // A null answer is not cached, so the delegate is asked again next time.
        Boolean isSwitchOpen = this.delegateRef.get().isSwitchOpen(context, str);
        if (isSwitchOpen != null) {
            this.switchCache.put(str, isSwitchOpen);
        }
        return isSwitchOpen;
    }
}
