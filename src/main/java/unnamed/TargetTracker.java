/*
 * Keeps a weakly held set of Glide targets and forwards each lifecycle callback to every target in
 * it. Targets are added and removed explicitly, and one no longer strongly referenced elsewhere
 * can also drop out of the set on its own.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.target.Target;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class TargetTracker implements LifecycleListener {
  /**
   * Backing the set with a WeakHashMap means membership does not keep a target alive. The set is
   * not synchronized.
   */
  public final Set<Target<?>> targets =
      Collections.newSetFromMap(new WeakHashMap<Target<?>, Boolean>());

  @Override
  public void onStart() {
    for (Target<?> target : BitmapUtils.snapshot(targets)) {
      target.onStart();
    }
  }

  @Override
  public void onStop() {
    for (Target<?> target : BitmapUtils.snapshot(targets)) {
      target.onStop();
    }
  }

  @Override
  public void onDestroy() {
    for (Target<?> target : BitmapUtils.snapshot(targets)) {
      target.onDestroy();
    }
  }

  public void addTarget(@NonNull Target<?> target) {
    targets.add(target);
  }

  public void removeTarget(@NonNull Target<?> target) {
    targets.remove(target);
  }

  public void clearTargets() {
    targets.clear();
  }

  @NonNull
  public List<Target<?>> getTargets() {
    return BitmapUtils.snapshot(targets);
  }
}
