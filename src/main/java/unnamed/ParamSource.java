package unnamed;

import java.util.Map;

/**
 * Where a {@link TemplateRequestParams} takes its key value pairs and validator name from.
 */
public interface ParamSource {

    /** The params stored for the given key (never null; empty when there are none). */
    Map<String, String> getParams(String key);

    /** Name of the check applied to values, or null for none. */
    String getValidator();
}
