package com.alibaba.android.intl.hybrid.interfaces;

/**
 * Marks a hybrid page host whose window input mode the container may adjust.
 */
public interface IHybridWindowInputModeBase {
}
