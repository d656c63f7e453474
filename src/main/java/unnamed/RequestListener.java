package unnamed;

/** The listener (and its callback) a RequestParams option bag carries; no caller names their members. */
public interface RequestListener {

    interface Callback {
    }
}
