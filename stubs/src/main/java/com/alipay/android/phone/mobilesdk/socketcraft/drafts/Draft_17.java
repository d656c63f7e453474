// Stand-in for socketcraft's RFC 6455 draft; the OkHttp-backed client speaks RFC 6455 only.
package com.alipay.android.phone.mobilesdk.socketcraft.drafts;

public class Draft_17 extends Draft {
}
