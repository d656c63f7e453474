package android.nirvana.core.bus.route;

/**
 * A routing failure: an unparsable schema or a start the request's context cannot make.
 */
public class RouteException extends RuntimeException {

    public RouteException(String message) {
        super(message);
    }

    public RouteException(String message, Throwable cause) {
        super(message, cause);
    }
}
