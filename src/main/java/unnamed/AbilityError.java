package unnamed;

/**
 * An ability's failure: its error code and message.
 */
public class AbilityError {
    public final int code;
    public final String msg;

    public AbilityError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
