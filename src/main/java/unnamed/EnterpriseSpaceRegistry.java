package unnamed;

/**
 * Holds the enterprise space the user is working in: current() is null while in the personal space.
 */
public final class EnterpriseSpaceRegistry {

    private static volatile String currentSpaceId;

    public static String current() {
        return currentSpaceId;
    }

    /** Enters the given enterprise space, or leaves it with null. */
    public static void setCurrent(String spaceId) {
        currentSpaceId = spaceId;
    }
}
