package unnamed;

/**
 * The set-up the dynamic-card (FreeBlock) abilities are started with, made by its Builder. Nothing
 * in the tree sets an option on it, so it holds none.
 */
public class FreeBlockConfig {

    private FreeBlockConfig() {
    }

    public static class Builder {
        public FreeBlockConfig build() {
            return new FreeBlockConfig();
        }
    }
}
