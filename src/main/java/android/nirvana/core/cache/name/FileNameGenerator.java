package android.nirvana.core.cache.name;

/**
 * Turns a name into one the file cache can store.
 */
public interface FileNameGenerator {

    String generate(String name);
}
