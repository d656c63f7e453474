/*
 * Recycles Glide resources directly, or posts the recycle to the main looper when asked to or when
 * a recycle is already running. A resource whose recycle calls back into recycle on the same
 * thread is therefore deferred rather than nested.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bumptech.glide.load.engine.Resource;

public class ResourceRecycler {
    public boolean isRecycling;
    public final Handler mainHandler = new Handler(Looper.getMainLooper(), new MainThreadCallback());

    public static final class MainThreadCallback implements Handler.Callback {
        public static final int MSG_RECYCLE = 1;

        @Override
        public boolean handleMessage(Message message) {
            if (message.what != 1) {
                return false;
            }
            ((Resource) message.obj).recycle();
            return true;
        }
    }

    /** Recycles directly unless a recycle is already running or posting was requested. */
    public synchronized void recycle(Resource<?> resource, boolean postToMainThread) {
        if (this.isRecycling || postToMainThread) {
            this.mainHandler.obtainMessage(1, resource).sendToTarget();
        } else {
            this.isRecycling = true;
            resource.recycle();
            this.isRecycling = false;
        }
    }
}
