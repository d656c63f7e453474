/*
 * Wraps one Android Context and hands out the MtopFactory instance obtained for that context.
 */
package unnamed;

import android.content.Context;

public final class ContextHolder {
  public final Context context;

  public ContextHolder(Context context) {
    this.context = context;
  }

  public final Context getContext() {
    return this.context;
  }

  public final MtopFactory getMtop() {
    return MtopFactory.getInstance(this.context);
  }
}
