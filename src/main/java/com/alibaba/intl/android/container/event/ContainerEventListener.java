package com.alibaba.intl.android.container.event;

import java.util.Map;

/** Hears the container events (name and parameters) that ContainerEventCenter announces. */
public interface ContainerEventListener {
    void onEventHappened(String eventName, Map<String, Object> param);
}
