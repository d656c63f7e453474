// Stand-in for the APM SDK's main-thread block listener.
package com.taobao.application.common;

import java.util.Map;

public interface IBlockListener {
    void onBlock(Map<String, Object> stack);
}
