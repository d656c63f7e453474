package com.alibaba.im.common.login;

/**
 * Hears whether the engine's manager of the account exists: 1 after it was created, 0 after it
 * was released.
 */
public interface DPSMangerStatusListener {
    void status(int status);
}
