// Stand-in for the remote-config SDK's listener that is told only which namespace changed.
package com.taobao.orange;

public interface OrangeConfigListenerV1 {
    /** fromCache is false: values here are only ever set while the app runs. */
    void onConfigUpdate(String namespace, boolean fromCache);
}
