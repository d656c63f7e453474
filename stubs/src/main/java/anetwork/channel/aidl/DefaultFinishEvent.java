// Stand-in for ANet's request-finished event (anetwork.channel.aidl.DefaultFinishEvent): the HTTP code.
package anetwork.channel.aidl;

public class DefaultFinishEvent {
    private final int httpCode;

    public DefaultFinishEvent(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
