// Stand-in for socketcraft's server handshake: the HTTP status of the upgrade answer.
package com.alipay.android.phone.mobilesdk.socketcraft.handshake;

public interface ServerHandshake {
    short getHttpStatus();
}
