/*
 * Passes the TaskDispatcher instance to an external call when init runs.
 */
package unnamed;

public class StartupInit {

    public static void init() {
        com.taobao.application.common.a.q(TaskDispatcher.getInstance());
    }
}
