package android.alibaba.support.func;

/** A callback without arguments. */
public interface AFunc {
    void call();
}
