// Stand-in for the maker's full-trace SDK (Falco): a named custom stage of a span.
package com.taobao.analysis.v3;

public interface FalcoStage extends FalcoSpan.Stage {
}
