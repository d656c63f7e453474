package unnamed;

/** The kinds of session the network layer opens for a host: a plain request's or a long-lived one. */
public class RequestConstants {
    public static final int DEFAULT_TYPE = 0;
    public static final int SESSION_TYPE = 1;
}
