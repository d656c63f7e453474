// Stand-in for the FreeBlock dynamic-card SDK's event handler type. The plain engine of this build
// draws no card content, so no card view raises events to it.
package com.alibaba.intl.android.freeblock.event;

public interface EventHandler {
}
