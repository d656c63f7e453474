/*
 * resetState clears the helper state tied to the connection's host, then removes its callback and
 * disables it, in that order.
 */
package unnamed;

public final class StateResetTask extends BaseTask {
    public final ServiceConnectionImpl serviceConnection;

    public StateResetTask(ServiceConnectionImpl serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    @Override
    public final void resetState() {
        StateHelper.clear(serviceConnection.host);
        StateHelper.setCallback(serviceConnection.host, null);
        StateHelper.setEnabled(serviceConnection.host, false);
    }
}
