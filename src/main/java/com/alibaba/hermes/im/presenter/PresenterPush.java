package com.alibaba.hermes.im.presenter;

/**
 * The chat push presenter of a screen's life: onResume starts listening to the signed-in account's
 * IM pushes, onDestroy stops.
 */
public interface PresenterPush {

    void onResume();

    void onDestroy();
}
