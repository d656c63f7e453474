package android.alibaba.support.func;

/** A callback with one argument that returns a result. */
public interface AFunc1R<T, R> {
    R call(T t);
}
