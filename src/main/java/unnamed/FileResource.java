/*
 * Names a Lottie animation file in the app's assets. The file name is both the resource value and
 * the validity test, so a null or empty name is invalid. The with-methods set the inherited flag,
 * value or name and return this, so calls can chain.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galnetra.android.animation.res.interfaces.LottieAIResource;

/** A Lottie animation in the app's assets; valid when it names a file. */
public class FileResource extends AIResource<String> implements LottieAIResource {
    public final String fileName;

    public FileResource(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(fileName);
    }

    @Override
    public String getResource() {
        return fileName;
    }

    @Override
    public FileResource withFlag(boolean flag) {
        setFlag(flag);
        return this;
    }

    @Override
    public FileResource withValue(int value) {
        this.value = value;
        return this;
    }

    @Override
    public FileResource withName(@NonNull String name) {
        this.name = name;
        return this;
    }
}
