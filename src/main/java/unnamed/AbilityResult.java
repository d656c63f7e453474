package unnamed;

/** The outcome of running an ability, carrying the data it produced. */
public class AbilityResult<T> {
    public final T data;

    public AbilityResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
