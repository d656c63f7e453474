package com.alibaba.im.common.model.track;

import java.util.HashMap;
import java.util.Map;

/**
 * One run of an IM business flow (e.g. one opening of a chat page) by its type and id; each of
 * its steps is traced once, by name, as an {@link ImFullTrack} of this run.
 */
public class ImBusinessFullTrack {

    private final String mBusinessType;
    private final String mBusinessId;
    private final Map<String, ImFullTrack> mTraceItems = new HashMap<>();

    public ImBusinessFullTrack(String businessType, String businessId) {
        mBusinessType = businessType;
        mBusinessId = businessId;
    }

    public String getBusinessId() {
        return mBusinessId;
    }

    /** The step of this run with that name, made the first time it is asked for. */
    public synchronized ImFullTrack getTraceItem(String operate) {
        ImFullTrack item = mTraceItems.get(operate);
        if (item == null) {
            item = new ImFullTrack(mBusinessType, mBusinessId, operate);
            mTraceItems.put(operate, item);
        }
        return item;
    }

    /** Forgets the traced steps; the next ask for a step starts it anew. */
    public synchronized void clearCache() {
        mTraceItems.clear();
    }
}
