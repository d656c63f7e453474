package com.alibaba.openatm.callback;

import com.alibaba.openatm.openim.model.AllConvUnread;

/**
 * Told when the unread totals of the signed-in account change.
 */
public interface ImUnreadChangeListener {
    void onUnreadChanged(AllConvUnread unread);
}
