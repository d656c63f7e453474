/*
 * Abstract builder for a BuildResult that holds a split-install error code and a map of values;
 * subclasses provide storage and autoBuild.
 */
package unnamed;

import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;

import java.util.Collections;
import java.util.Map;

public abstract class BuildResultBuilder {
    public abstract BuildResultBuilder setErrorCode(@SplitInstallErrorCode int errorCode);

    public abstract BuildResultBuilder setValues(Map values);

    public abstract BuildResult autoBuild();

    public abstract Map getValues();

    public final BuildResult build() {
        // Replaces the values with an unmodifiable view before autoBuild, so the result's map
        // cannot be changed through it, though the view still reflects the underlying map.
        this.setValues(Collections.unmodifiableMap(this.getValues()));
        return this.autoBuild();
    }
}
