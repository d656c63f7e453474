/*
 * Holds one library loop listener and passes each Phenix loop notification, with its loop number
 * and limit, straight to it, returning that listener's boolean answer.
 */
package com.alibaba.intl.android.picture.loader.impl;

import com.taobao.phenix.animate.AnimatedLoopListener;

/**
 * Forwards Phenix loop callbacks to the picture library's own loop listener.
 */
class PhenixLoopListener implements AnimatedLoopListener {
    final com.alibaba.intl.android.picture.event.AnimatedLoopListener listener;

    public PhenixLoopListener(com.alibaba.intl.android.picture.event.AnimatedLoopListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLoopCompleted(int loopNumber, int loopLimit) {
        return listener.onLoopCompleted(loopNumber, loopLimit);
    }
}
