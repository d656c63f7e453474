package unnamed;

/**
 * One connection attempt to a host, as reported to the strategy center: whether it succeeded.
 */
public class ConnEventInfo {
    public boolean isSuccess;
}
