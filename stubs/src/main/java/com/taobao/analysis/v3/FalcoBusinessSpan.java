// Stand-in for the maker's full-trace SDK (Falco): the span of a business flow of a scene.
package com.taobao.analysis.v3;

public interface FalcoBusinessSpan extends FalcoSpan {
}
