package unnamed;

/**
 * Switches of the optimized pools: strategy 2 looks each pool's mode up by name; a pool in mode 2
 * keeps idle threads at most maxKeepAliveTime milliseconds.
 */
public class ExecutorConfig {
    public static volatile int strategy = 1;
    public static volatile long maxKeepAliveTime = 60000L;
}
