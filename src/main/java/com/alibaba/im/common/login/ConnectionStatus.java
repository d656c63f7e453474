package com.alibaba.im.common.login;

/**
 * The IM sign-in state of an account: no link, linking, linked, signing in, signed in.
 */
public enum ConnectionStatus {
    UNCONNECTED,
    CONNECTING,
    CONNECTED,
    AUTHING,
    AUTHED
}
