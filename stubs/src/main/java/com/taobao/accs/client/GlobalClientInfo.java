// Stand-in for the ACCS SDK's process-wide client state: the application context.
package com.taobao.accs.client;

import android.content.Context;

public class GlobalClientInfo {
    public static Context mContext;
}
