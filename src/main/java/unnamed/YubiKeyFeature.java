/*
 * Named YubiKey capability checked against a firmware Version. Subclasses decide support and may
 * reword the error message, and MinVersionFeature accepts any version at or above its minimum.
 */
package unnamed;

import com.yubico.yubikit.core.Version;

public abstract class YubiKeyFeature<T extends AbstractSpec<T>> {
    public final String name;

    public YubiKeyFeature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getErrorMessage() {
        return String.format("%s is not supported by this YubiKey", name);
    }

    public abstract boolean isSupported(Version version);

    public static class MinVersionFeature<T extends AbstractSpec<T>> extends YubiKeyFeature<T> {
        public final Version minVersion;

        public MinVersionFeature(String name, int major, int minor, int patch) {
            super(name);
            minVersion = new Version(major, minor, patch);
        }

        @Override
        public String getErrorMessage() {
            return String.format("%s requires YubiKey %s or later", name, minVersion);
        }

        @Override
        public boolean isSupported(Version version) {
            // Major 0 counts as supported before any comparison is made. With a minimum of 4.3.0,
            // version 5.2.1 passes and 4.2.9 fails.
            return version.major == 0 || version.compareTo(minVersion) >= 0;
        }
    }
}
