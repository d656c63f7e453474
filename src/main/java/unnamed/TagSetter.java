package unnamed;

import com.taobao.opentracing.api.Span;

/** Sets one tag, named by its key, on a span. */
public abstract class TagSetter<T> {
    public final String key;

    public TagSetter(String key) {
        this.key = key;
    }

    public abstract void set(Span span, T value);
}
