// Stand-in for the Taobao media SDK's first-render hook: when the user asked for the first frame.
package com.taobao.adapter;

public interface FirstRenderAdapter {
    long getStartTime();
}
