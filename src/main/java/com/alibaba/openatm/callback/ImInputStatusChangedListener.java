package com.alibaba.openatm.callback;

/**
 * Hears the other side of a conversation start or stop typing.
 */
public interface ImInputStatusChangedListener {

    void onInputStatusChange(String cId, int status);
}
