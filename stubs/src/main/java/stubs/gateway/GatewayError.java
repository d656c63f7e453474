// Stand-in gateway (stubs.gateway): a failed answer, sent as ret ["CODE::message"].
package stubs.gateway;

public class GatewayError extends Exception {
    public final String code;

    public GatewayError(String code, String message) {
        super(message);
        this.code = code;
    }
}
