/*
 * Wraps a resource URL string as an AIResource that serves both Lottie and media roles. It counts
 * as valid only when the URL is non-empty, and getUrl and getResource both return it. The with*
 * methods change this same instance and return it for chaining; withFlag goes through setFlag,
 * while the others write inherited fields directly.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galnetra.android.animation.res.interfaces.LottieAIResource;
import com.galnetra.android.animation.res.interfaces.MediaAIResource;

public class StringAIResource extends AIResource<String> implements LottieAIResource, MediaAIResource {

    public final String resourceUrl;

    public StringAIResource(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(resourceUrl);
    }

    public String getUrl() {
        return resourceUrl;
    }

    @Override
    public String getResource() {
        return resourceUrl;
    }

    @Override
    public StringAIResource withFlag(boolean flag) {
        setFlag(flag);
        return this;
    }

    @Override
    public StringAIResource withValue(int value) {
        this.value = value;
        return this;
    }

    @Override
    public StringAIResource withName(@NonNull String name) {
        this.name = name;
        return this;
    }
}
