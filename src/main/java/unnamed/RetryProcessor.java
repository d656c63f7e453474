/*
 * Drives a persistent retry queue: save stores a data object with a first wake-up time, and each
 * processNext call takes the next item from storage and either removes it or schedules it again.
 * An item is removed once its retry count reaches MAX_RETRY_COUNT or once the validator registered
 * for its data reports success. Otherwise its count rises and its wake-up time moves out by an
 * exponential delay capped at MAX_DELAY_MS. Both kinds of removal and failed saves are reported as
 * custom monitoring events, and init passes a context to the storage.
 */
package unnamed;

import android.alibaba.support.retry.IRetryStorage;
import android.alibaba.support.retry.IRetryValidator;
import android.alibaba.support.retry.pojo.RetryItem;
import android.alibaba.track.TrackModule;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.intl.android.network.util.LogUtil;

/**
 *重试
 */
public class RetryProcessor {

    public static final String TAG = "RetryProcessor";

    public static final long  BASE_DELAY_MS           = 200;
    public static final long  MAX_DELAY_MS           = 120 * 1000;
    public static final long  MAX_RETRY_COUNT          = 20;

    public IRetryStorage mStorage;

    public RetryProcessor() {

        this.mStorage = RetryDatabaseStorage.getInstance();
    }


    public boolean hasMore() {
        return mStorage.hadMore();
    }


    public void init(Context context) {
        mStorage.init(context);
    }

    public RetryItem getNext() throws Exception {
        return mStorage.getNext();
    }


    synchronized public boolean processNext() throws Exception {

        RetryItem next = getNext();

        // A null item while storage still reports more returns true even though nothing ran, so
        // false means only that storage reports no more items.
        if (next == null) {
            if (!hasMore()) {
                LogUtil.d(TAG, " no more ");
                return false;
            }

        } else {
            process(next);
        }

        return true;
    }

    public void process(@NonNull RetryItem retryItem) {

        if (retryItem == null) {
            return;
        }

        // The count check comes first, so an item at the limit is dropped without one more
        // validation attempt.
        if (retryItem.retryTime >= MAX_RETRY_COUNT) {
            removeExhausted(retryItem);

            return;
        }

        boolean validate = validate(retryItem);
        if (validate) {
            removeSucceeded(retryItem);

            return;
        }

        markFailed(retryItem);

    }

    public final void removeExhausted(@NonNull RetryItem retryItem) {
        if (retryItem == null) {
            return;
        }

        mStorage.remove(retryItem);

        if (TrackModule.debug){
            LogUtil.d(TAG, "validate max retry and remove " + retryItem);
        }


        TrackMap trackMap = new TrackMap("retryTime", String.valueOf(retryItem.retryTime)).addMap("item", String.valueOf(retryItem.data));
        MonitorTrackInterface.getInstance().sendCustomEvent("retryMaxAndRemove", trackMap);

    }

    public final void removeSucceeded(@NonNull RetryItem retryItem) {
        if (retryItem == null) {
            return;
        }

        mStorage.remove(retryItem);

        if (TrackModule.debug){
            LogUtil.d(TAG, "validate success and remove " + retryItem);
        }


        TrackMap trackMap = new TrackMap("retryTime", String.valueOf(retryItem.retryTime)).addMap("item", String.valueOf(retryItem.data));
        MonitorTrackInterface.getInstance().sendCustomEvent("retrySuccessAndRemove", trackMap);
    }

    public final boolean validate(@NonNull RetryItem retryItem) {
        if (retryItem == null) {
            return false;
        }

        Object data= retryItem.data;

        // Having no registered validator, or a validator that throws, counts as failure, which
        // sends the item to markFailed.
        IRetryValidator validator = RetryValidatorRegistry.getInstance().getValidator(data);

        boolean validate = false;
        if (validator != null) {
            try {
                validate = validator.validateRetry(data);
            } catch (Exception e) {
                validate = false;
            }
        }


        if (validate) {

            return true;
        } else {

            return false;
        }
    }


    public final void markFailed(@NonNull RetryItem retryItem) {
        if (retryItem == null) {
            return;
        }

        // The count rises before the delay is computed, so the first failure waits 400 ms (200 *
        // 2^1). The delay is added to the current time.
        retryItem.retryTime += 1;
        retryItem.wakeUpTime = System.currentTimeMillis() + getDelay(retryItem);

        mStorage.update(retryItem);

        if (TrackModule.debug){
            LogUtil.d(TAG, "validate failed " + retryItem);
        }
    }

    public void save(Object data) {
        RetryItem retryItem = new RetryItem();
        retryItem.data = data;
        // The first wake-up delay is computed from the item's initial retryTime, before any
        // failure has been counted.
        retryItem.wakeUpTime = System.currentTimeMillis() + getDelay(retryItem);


        long save = mStorage.save(retryItem);
        // Storage signals a failed save with -1, and only a successful save writes the returned id
        // back onto the item.
        if (save == -1) {

            if (TrackModule.debug){
                LogUtil.d(TAG, " save error" + retryItem);
            }


            TrackMap trackMap = new TrackMap("data", String.valueOf(data));
            MonitorTrackInterface.getInstance().sendCustomEvent("retrySaveItemError", trackMap);
        } else {
            retryItem.id = save;

            if (TrackModule.debug){
                LogUtil.d(TAG, " save" + retryItem);
            }

        }

    }

    public final long getDelay(RetryItem retryItem) {
        if (retryItem == null) {
            return 0;
        }

        int retryTime = retryItem.retryTime;

        long delay = 0;
        delay = computeBackoff(retryTime);

        // Example: retryTime 9 gives 200 * 512 = 102400 ms, which is under the cap. retryTime 10
        // gives 204800 ms, which is cut to 120000 ms, and every higher count stays at 120000.
        delay = Math.min(delay, MAX_DELAY_MS);

        return delay;
    }

    public final long computeBackoff(int retryTime) {
        double base = 2; // 底数
        double pow = Math.pow(base, retryTime); // 2^x

        // 2^x is exact in double for whole x, so the cast to long loses nothing before the
        // multiply. At x = 20 the result is 209715200 ms before the cap.
        return BASE_DELAY_MS * (long) pow; // 200 * 2^x
    }



}
