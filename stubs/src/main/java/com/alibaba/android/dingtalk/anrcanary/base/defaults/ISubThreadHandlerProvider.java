// Stand-in for the ANR canary SDK's provider of the handler its background work runs on.
package com.alibaba.android.dingtalk.anrcanary.base.defaults;

import android.os.Handler;

public interface ISubThreadHandlerProvider {
    Handler getSubThreadHandler();
}
