package com.alibaba.hermes.cor;

import android.alibaba.support.func.AFunc1;

/**
 * One link of a chain of responsibility: run does the link's work and then either hands the model
 * on (next) or ends the chain (end), which calls the chain's end callback. The last link's next
 * also ends the chain.
 */
public abstract class IBaseCorAction<T> {

    protected boolean isBlocked;
    private final AFunc1<T> mCallback;
    private IBaseCorAction<T> mNextAction;

    public IBaseCorAction(AFunc1<T> callback) {
        mCallback = callback;
    }

    public void setNextAction(IBaseCorAction<T> nextAction) {
        mNextAction = nextAction;
    }

    public abstract void run(T model);

    public void next(T model) {
        if (mNextAction != null) {
            mNextAction.run(model);
        } else {
            end(model);
        }
    }

    public void end(T model) {
        if (mCallback != null) {
            mCallback.call(model);
        }
    }

    public boolean needBlock(T model) {
        isBlocked = false;
        return false;
    }
}
