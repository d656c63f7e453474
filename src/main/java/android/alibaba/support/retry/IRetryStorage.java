package android.alibaba.support.retry;

import android.alibaba.support.retry.pojo.RetryItem;
import android.content.Context;

/**
 * Where pending retries are kept until they pass or run out of attempts.
 */
public interface IRetryStorage {

    void init(Context context);

    /** @return the new item's id, or -1 when it could not be stored */
    long save(RetryItem retryItem);

    boolean update(RetryItem retryItem);

    boolean remove(RetryItem retryItem);

    /** The next item to try (waiting until it is due), or null when none is stored. */
    RetryItem getNext() throws Exception;

    boolean hadMore();
}
