// Stand-in for the socketcraft websocket library's protocol draft base (the maker's fork of a websocket client).
package com.alipay.android.phone.mobilesdk.socketcraft.drafts;

public abstract class Draft {
}
