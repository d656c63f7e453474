package unnamed;

import androidx.annotation.NonNull;

/**
 * A resource an AI animation view plays (url, file or raw id); the with-methods set its flag,
 * value and name on this instance and return it for chaining.
 */
public abstract class AIResource<T> {

    public boolean flag;
    public int value;
    public String name;

    /** A resource is playable when it exists and is valid. */
    public static boolean isAvailable(AIResource resource) {
        return resource != null && resource.isValid();
    }

    public abstract boolean isValid();

    /** The name the listeners hear this resource by (set with withName). */
    public String getResourceKey() {
        return name;
    }

    /** How many times the animation repeats after its first run (set with withValue). */
    public int getRepeatCount() {
        return value;
    }

    public abstract T getResource();

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public abstract AIResource<T> withFlag(boolean flag);

    public abstract AIResource<T> withValue(int value);

    public abstract AIResource<T> withName(@NonNull String name);
}
