/*
 * Immutable record of a library's fetch settings: its name, its resolve type and whether it is
 * left out of the APK. create is a static shorthand for the constructor, and toString prints all
 * three fields, e.g. FetchConfig{libName='a', resolveType='b', removedFromApk=true}.
 */
package unnamed;

import androidx.annotation.NonNull;

public class FetchConfig {
    @NonNull
    public final String libName;
    @NonNull
    public final String resolveType;
    public final boolean removedFromApk;

    public FetchConfig(@NonNull String libName, @NonNull String resolveType, boolean removedFromApk) {
        // 库名称
        this.libName = libName;
        // 解析类型
        this.resolveType = resolveType;
        // 是否不在apk中
        this.removedFromApk = removedFromApk;
    }

    public static FetchConfig create(String libName, String resolveType, boolean removedFromApk) {
        return new FetchConfig(libName, resolveType, removedFromApk);
    }

    @NonNull
    public String getLibName() {
        return this.libName;
    }

    @NonNull
    public String getResolveType() {
        return this.resolveType;
    }

    public boolean isRemovedFromApk() {
        return this.removedFromApk;
    }

    @Override
    public String toString() {
        return "FetchConfig{libName='" + this.libName + "', resolveType='" + this.resolveType + "', removedFromApk=" + this.removedFromApk + '}';
    }
}
