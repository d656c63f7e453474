// Stand-in for the remote-config SDK's listener that receives a namespace and its values.
package com.taobao.orange;

import java.util.Map;

public interface OConfigListener {
    void onConfigUpdate(String namespace, Map<String, String> configs);
}
