package com.alibaba.android.intl.dp.cdn;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the fetchers of one reload that have finished; complete once all three have.
 */
public class CNDFetcherFlag {
    public static final int FETCHER_COUNT = 3;

    private final AtomicInteger progress = new AtomicInteger();

    public void increaseProgress() {
        progress.incrementAndGet();
    }

    public boolean isFetchComplete() {
        return progress.get() >= FETCHER_COUNT;
    }
}
