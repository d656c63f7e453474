/*
 * Drops one use of a ServiceConnector and unbinds its service once none remain, doing every check
 * and update under the connector's lock so they cannot interleave with other code synchronized on
 * it.
 */
package unnamed;

public final class ServiceUnbindTask extends AbstractTask {

    public final ServiceConnector connector;

    public ServiceUnbindTask(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void execute() {
        synchronized (ServiceConnector.getLock(connector)) {
            // A count already zero or less is not decremented; otherwise 2 drops to 1 and the
            // connection stays, while 1 drops to 0 and the unbind runs.
            if (ServiceConnector.getRefCount(connector).get() <= 0 ||
                    ServiceConnector.getRefCount(connector).decrementAndGet() <= 0) {
                if (ServiceConnector.getService(connector) != null) {
                    ServiceConnector.getLogger(connector).log("Unbind from service.");
                    ServiceConnector.getContext(connector).unbindService(ServiceConnector.getServiceConnection(connector));
                    ServiceConnector.setBound(connector, false);
                    ServiceConnector.setBinder(connector, null);
                    ServiceConnector.setService(connector, null);
                }
                ServiceConnector.release(connector);
            } else {
                ServiceConnector.getLogger(connector).log("Leaving the connection open for other ongoing calls.");
            }
        }
    }

}
