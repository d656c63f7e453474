package android.nirvana.core.cache.api;

/**
 * Something kept in a size-bounded cache: how much room it takes.
 */
public interface ISize {
    int getSize();
}
