// Stand-in for the media SDK's size-bounded map: keeps insertion order and, past the bound, drops
// the eldest entry and tells the listener.
package com.alibaba.sdk.android.mediaplayer.videoview.live_core;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    public interface OnEntryRemovedListener<K, V> {
        void onEntryRemoved(K key, V value);
    }

    private final int maxSize;
    private final OnEntryRemovedListener<K, V> listener;

    public BoundedLinkedHashMap(int maxSize, OnEntryRemovedListener<K, V> listener) {
        this.maxSize = maxSize;
        this.listener = listener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        if (size() > maxSize) {
            if (listener != null) {
                listener.onEntryRemoved(eldest.getKey(), eldest.getValue());
            }
            return true;
        }
        return false;
    }
}
