// Stand-in for the maker's full-trace SDK (Falco): the span of a container (a page or a process step).
package com.taobao.analysis.v3;

public interface FalcoContainerSpan extends FalcoSpan {
}
