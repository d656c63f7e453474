/*
 * Loads a resource into a fixed-size Glide target that keeps nothing, then releases the request.
 * When onResourceReady sees the request complete, it posts a MSG_CLEAR message carrying this
 * target to a shared main-looper handler. That handler later calls clearRequest, which has the
 * RequestManager clear the target.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class AutoClearTarget<Z> extends CustomTarget<Z> {

  public static final int MSG_CLEAR = 1;
  /**
   * Shared by all instances; only MSG_CLEAR is handled, and any other message returns false so it
   * stays unhandled.
   */
  public static final Handler clearHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == MSG_CLEAR) {
        ((AutoClearTarget) msg.obj).clearRequest();
        return true;
      }
      return false;
    }
  });

  public final RequestManager requestManager;

  public AutoClearTarget(RequestManager requestManager, int w, int h) {
    super(w, h);
    this.requestManager = requestManager;
  }

  public static <Z> AutoClearTarget<Z> of(RequestManager requestManager, int w, int h) {
    return new AutoClearTarget<Z>(requestManager, w, h);
  }

  public void clearRequest() {
    requestManager.clear(this);
  }

  @Override
  public void onLoadCleared(@Nullable Drawable placeholder) {}

  @Override
  public void onResourceReady(@NonNull Z resource, @Nullable Transition<? super Z> transition) {
    Request request = getRequest();
    // Posting defers the clear until after this callback has returned; a request that is not yet
    // complete is not cleared.
    if (request != null && request.isComplete()) {
      clearHandler.obtainMessage(MSG_CLEAR, this).sendToTarget();
    }
  }
}
