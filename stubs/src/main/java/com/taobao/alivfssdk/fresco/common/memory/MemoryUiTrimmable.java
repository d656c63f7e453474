// Stand-in for the AVFS cache's (Fresco-derived) memory-trimmable marker: a cache that can drop
// what it holds when the UI is hidden.
package com.taobao.alivfssdk.fresco.common.memory;

public interface MemoryUiTrimmable {
}
