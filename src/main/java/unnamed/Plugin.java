package unnamed;

/** A plugin kept in the PluginRegistry under its key. */
public interface Plugin {
    String getKey();
}
