/*
 * Writes an Integer value onto a tracing span as a tag, using the key held by the base setter.
 */
package unnamed;

import com.taobao.opentracing.api.Span;

/**
 * 整数类型Tag Setter
 */
public class IntegerTagSetter extends TagSetter<Integer> {
    public IntegerTagSetter(String tag) {
        super(tag);
    }
    @Override
    public void set(Span span, Integer value) {
        span.setTag(key, value);
    }
}
