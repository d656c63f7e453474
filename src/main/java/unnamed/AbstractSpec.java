package unnamed;

import com.yubico.yubikit.core.Version;

import java.io.Closeable;

/**
 * Base class whose features are checked against the target it reports.
 */
public abstract class AbstractSpec<T extends AbstractSpec<T>> implements Closeable {

    /**
     * Throws UnsupportedOperationException, carrying the feature's message, when the target from
     * getTarget() does not support the feature.
     */
    public void requireMatch(YubiKeyFeature<T> feature) {
        if (!matches(feature)) {
            throw new UnsupportedOperationException(feature.getErrorMessage());
        }
    }

    public boolean matches(YubiKeyFeature<T> feature) {
        return feature.isSupported(getTarget());
    }

    public abstract Version getTarget();
}
