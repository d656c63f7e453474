package unnamed;

/**
 * A switch that stays on while the boot sets up routes; the route bus task turns it off last.
 */
public final class RuntimeSwitch {

    public static volatile boolean enabled = true;
}
