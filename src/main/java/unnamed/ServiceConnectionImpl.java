/*
 * Relays binding callbacks to the host StateHelper: each one logs through the host's logger and
 * posts a task to the host's handler, ServiceConnectedTask carrying the binder on connect and
 * StateResetTask on disconnect, so the real handling runs later on that handler's thread in post
 * order.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ServiceConnectionImpl implements ServiceConnection {

    public final StateHelper host;

    public ServiceConnectionImpl(StateHelper host, ConnectionToken token) {
        this.host = host;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        StateHelper.getLogger(host)
            .d("ServiceConnectionImpl.onServiceConnected(%s)", name);

        host
            .getHandler()
            .post(
                new ServiceConnectedTask(this, service)
            );
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        StateHelper.getLogger(host)
            .d("ServiceConnectionImpl.onServiceDisconnected(%s)", name);

        host
            .getHandler()
            .post(
                new StateResetTask(this)
            )

        ;
    }
}
