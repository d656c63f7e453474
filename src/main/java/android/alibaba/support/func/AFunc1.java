package android.alibaba.support.func;

/** A callback with one argument. */
public interface AFunc1<T> {
    void call(T t);
}
