// Stand-in for the maker's full-trace SDK (Falco): the span of one ability (business operation).
package com.taobao.analysis.v3;

public interface FalcoAbilitySpan extends FalcoSpan {
}
