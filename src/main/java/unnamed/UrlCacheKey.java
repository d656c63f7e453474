/*
 * Cache key that pairs a key string built from a URL with a separate identifier. Equality and
 * hashing use both fields and accept nulls in either, while URI matching and toString use only the
 * built key.
 */
package unnamed;

import android.net.Uri;

import com.taobao.alivfssdk.fresco.cache.common.CacheKey;

public class UrlCacheKey implements CacheKey {

    public final String key;
    public final String identifier;

    public UrlCacheKey(String url, String identifier) {
        this.key = CacheKeyUtil.buildKey(url);
        this.identifier = identifier;
    }

    @Override
    public boolean containsUri(Uri uri) {
        // This is a substring test against the built key, so a URI matches whenever its string
        // appears anywhere inside it.
        return this.key.contains(uri.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UrlCacheKey that = (UrlCacheKey) o;

        if (this.key != null ? !this.key.equals(that.key) : that.key != null) return false;
        return identifier != null ? identifier.equals(that.identifier) : that.identifier == null;

    }

    @Override
    public int hashCode() {
        int result = this.key != null ? this.key.hashCode() : 0;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return key;
    }
}
