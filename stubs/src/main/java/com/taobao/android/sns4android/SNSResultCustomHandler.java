// Stand-in for the sign-in SDK's SNSResultCustomHandler: told the code and message of a failed
// social sign-in, so the app can handle it its own way.
package com.taobao.android.sns4android;

public interface SNSResultCustomHandler {
    void onErrorHandler(int code, String msg);
}
