package com.alibaba.openatm.callback;

import com.alibaba.dingpaas.aim.AIMMessage;

import java.util.ArrayList;

/**
 * The answer of a page of stored messages read for syncing: whether it worked, the local sync
 * point and the messages.
 */
public interface ImListMessageCallback {

    void onSuccess(boolean success, long localLastSync, ArrayList<AIMMessage> convMessages);

    void onError(Throwable e, String message);
}
