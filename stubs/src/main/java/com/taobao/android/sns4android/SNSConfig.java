// Stand-in for the sign-in SDK's SNSConfig: one platform's app id and callback.
package com.taobao.android.sns4android;

public class SNSConfig {
    public SNSPlatform platform;
    public String app_id;
    public String callback;
}
