/*
 * Wraps a Uri as an AIResource whose resource is the Uri itself, valid whenever that Uri is
 * non-null. Each with method sets the flag, value or name on this same instance and returns it, so
 * calls can be chained.
 */
package unnamed;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.galnetra.android.animation.res.interfaces.MediaAIResource;

/** A media animation behind a content or file URI; valid when there is one. */
public class UriResource extends AIResource<Uri> implements MediaAIResource {
    public final Uri uri;

    public UriResource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isValid() {
        return uri != null;
    }

    @Override
    public Uri getResource() {
        return uri;
    }

    @Override
    public UriResource withFlag(boolean flag) {
        setFlag(flag);
        return this;
    }

    @Override
    public UriResource withValue(int value) {
        // value and name are fields inherited from AIResource, set here directly.
        this.value = value;
        return this;
    }

    @Override
    public UriResource withName(@NonNull String name) {
        this.name = name;
        return this;
    }
}
