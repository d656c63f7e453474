package unnamed;

/**
 * A failed page download: the network layer's code and message.
 */
public class NetworkError {
    public final int code;
    public final String message;

    public NetworkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The code (a() and b() are the names the page download manager reads them by). */
    public int a() {
        return code;
    }

    /** The message. */
    public String b() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
