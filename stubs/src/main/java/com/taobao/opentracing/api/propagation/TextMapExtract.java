// Stand-in for the maker's tracing API: a carrier of text headers a span context is read from.
package com.taobao.opentracing.api.propagation;

import java.util.Iterator;
import java.util.Map;

public interface TextMapExtract extends Iterable<Map.Entry<String, String>> {
    @Override
    Iterator<Map.Entry<String, String>> iterator();
}
