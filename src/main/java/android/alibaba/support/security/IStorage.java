package android.alibaba.support.security;

/**
 * A store of values the app keeps out of its code and resources, read by key.
 */
public interface IStorage {
    String getData(String key);
}
