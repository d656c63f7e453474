package com.alibaba.im.common.presenter;

import com.alibaba.im.common.message.ForwardMessage;

/**
 * Whoever forwards a message: told which message to forward so it can let the user pick where.
 */
public interface Forward {
    void onCheckUser(ForwardMessage forwardMessage);
}
