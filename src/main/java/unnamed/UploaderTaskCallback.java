/*
 * Carries one uploader event to an ITaskListener as a Runnable. dispatch packs the event type,
 * task and payload, then either posts them to a Handler or hands them to UploaderCallbackExecutor.
 * run later calls the listener method that matches the type.
 */
package unnamed;

import android.os.Handler;
import android.util.Pair;

import com.uploader.export.ITaskListener;
import com.uploader.export.ITaskResult;
import com.uploader.export.IUploaderTask;

public class UploaderTaskCallback implements Runnable {
    public final ITaskListener listener;
    public final IUploaderTask task;
    /**
     * Its runtime type depends on eventType: ITaskResult for success, BaseResource for failure,
     * and a Pair whose first element is an Integer for progress. Other events ignore it.
     */
    public final Object payload;
    public final int eventType;


    public UploaderTaskCallback(int eventType, IUploaderTask task, ITaskListener listener, Object payload) {
        this.eventType = eventType;
        this.task = task;
        this.listener = listener;
        this.payload = payload;
    }

    /**
     * Does nothing when listener is null. With a handler the callback is posted to that handler's
     * looper, and without one it goes to UploaderCallbackExecutor.
     */
    public static void dispatch(Handler handler, int eventType, IUploaderTask task, ITaskListener listener, Object payload) {
        if (listener == null) {
            return;
        }
        UploaderTaskCallback r = new UploaderTaskCallback(eventType, task, listener, payload);
        if (handler == null) {
            UploaderCallbackExecutor.execute(r);
        } else {
            handler.post(r);
        }
    }

    @Override
    public void run() {
        // Types outside 0 to 7 fall through the switch and call nothing. A payload of the wrong
        // type for its event throws ClassCastException here, on the callback's thread.
        switch (this.eventType) {
            case 0: // SUCCESS
                this.listener.onSuccess(this.task, (ITaskResult) this.payload);
                break;
            case 1: // CANCEL
                this.listener.onCancel(this.task);
                break;
            case 2: // FAILURE
                this.listener.onFailure(this.task, (BaseResource) this.payload);
                break;
            case 3: // PROGRESS
                this.listener.onProgress(this.task, (Integer) ((Pair) this.payload).first);
                break;
            case 4: // PAUSE
                this.listener.onPause(this.task);
                break;
            case 5: // START
                this.listener.onStart(this.task);
                break;
            case 6: // RESUME
                this.listener.onResume(this.task);
                break;
            case 7: // WAIT
                this.listener.onWait(this.task);
                break;
        }
    }
}
