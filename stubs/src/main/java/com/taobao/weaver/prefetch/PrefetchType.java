// Stand-in for the web prefetch SDK's answer to whether a page's data can be prefetched (no
// prefetch engine here, so the one answer the project names: not supported).
package com.taobao.weaver.prefetch;

public enum PrefetchType {
    NOT_SUPPORTED
}
