/*
 * Describes a request to install modules and language resources, assembled through its Builder.
 * build copies the builder's module and locale lists into new ArrayLists. Entries added to the
 * builder afterwards therefore leave an already built request unchanged.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 描述安装的动态特性模块及语言资源。
 */
public class SplitInstallRequest {
    public final List moduleNames;
    public final List languages;

    public SplitInstallRequest(Builder builder, InstallRequestMarker marker) {
        this.moduleNames = new ArrayList(Builder.moduleNamesOf(builder));
        this.languages = new ArrayList(Builder.languagesOf(builder));
    }

    @NonNull 
    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * Returns the request's own list rather than a copy, so changes made by a caller are seen by
     * later readers.
     */
    public List<Locale> getLanguages() {
        return this.languages;
    }

    public List<String> getModuleNames() {
        return this.moduleNames;
    }

    @Override
    public String toString() {
        return String.format("SplitInstallRequest{modulesNames=%s,languages=%s}", this.moduleNames, this.languages);
    }

    public static class Builder {
        public final List languages;
        public final List moduleNames;

        public Builder() {
            this.moduleNames = new ArrayList();
            this.languages = new ArrayList();
        }

        /**
         * Starts with empty lists like the no-argument constructor, and does not read the marker.
         */
        public Builder(InstallBuilderMarker marker) {
            this();
        }

        public static List moduleNamesOf(Builder builder) {
            return builder.moduleNames;
        }

        public static List languagesOf(Builder builder) {
            return builder.languages;
        }

        @NonNull 
        public Builder addLanguage(@Nullable Locale locale) {
            this.languages.add(locale);
            return this;
        }

        public Builder addModuleName(String str) {
            this.moduleNames.add(str);
            return this;
        }

        @NonNull 
        public SplitInstallRequest build() {
            return new SplitInstallRequest(this, null);
        }
    }
}
