/*
 * Combines several Switches providers into one: lookups ask the delegates in the order given,
 * writes and init calls go to every delegate, and variation sets are merged. The "AGE" entry of
 * the combined map is always the merged result of getVariations rather than any delegate's own
 * entry.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.taobao.android.ab.api.VariationSet;
import com.taobao.android.ab.internal.switches.Switches;
import com.taobao.android.ab.internal.variation.NamedVariationSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Multi {@link Switches} provider in one
 *
 */
public class CompositeSwitches implements Switches {

  public final Switches[] delegates;

  public CompositeSwitches(Switches... delegates) {
    // Copies the array so later changes to the caller's array don't alter the delegate list.
    this.delegates = Arrays.copyOf(delegates, delegates.length);
  }

  @Override
  public String getType() {
    return "Wrapper";
  }

  @Override
  public Map<String, NamedVariationSet> getVariationSetMap(@NonNull Context context) {
    final Map<String, NamedVariationSet> map = new HashMap<>();
    // Delegates are merged in order, so when two share a key the later one's set wins.
    for (Switches switches : delegates) {
      try {
        final Map<String, NamedVariationSet> prev = switches.getVariationSetMap(context);
        if (!prev.isEmpty()) {
          // Removes "AGE" from a copy so the delegate's own map is left untouched.
          final Map<String, NamedVariationSet> one = new HashMap<>(prev);
          one.remove("AGE");
          map.putAll(one);
        }
      } catch (UnsupportedOperationException e) {
        // providers that do not support this are skipped
      }
    }
    final NamedVariationSet aged = (NamedVariationSet) getVariations(context);
    final Map<String, NamedVariationSet> wrapped = new HashMap<>(map);
    wrapped.put("AGE", aged);
    return wrapped;
  }

  @Override
  public VariationSet getVariations(@NonNull Context context) {
    // Results keep delegate order and go to VariationSetMerger.merge with NamedVariationSet.EMPTY
    // as the base.
    VariationSet[] aged = new VariationSet[delegates.length];
    for (int i = 0; i < delegates.length; ++i) {
      //noinspection ConstantConditions
      aged[i] = delegates[i].getVariations(context);
    }
    return VariationSetMerger.merge(NamedVariationSet.EMPTY, aged);
  }

  @Override
  public Boolean isSwitchOpen(@NonNull Context context, @NonNull String name) {
    // Order matters: the first delegate with a non-null answer decides, and when none has one the
    // result is null.
    for (Switches switches : delegates) {
      final Boolean value = switches.isSwitchOpen(context, name);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  @Override
  public void maybeInit(@NonNull Context context) {
    // An exception from one delegate stops the loop, so later delegates are not called; the same
    // holds for turnSwitchValue and watchForRevision.
    for (Switches switches : delegates) {
      switches.maybeInit(context);
    }
  }

  @Override
  public void turnSwitchValue(@NonNull Context context, @NonNull String name, boolean value) {
    for (Switches switches : delegates) {
      switches.turnSwitchValue(context, name, value);
    }
  }

  @Override
  public void watchForRevision(@NonNull Context context,
                               @NonNull Map<String, Object> variationSet) {
    for (Switches switches : delegates) {
      switches.watchForRevision(context, variationSet);
    }
  }
}
