// Stand-in gateway (stubs.gateway): registers the APIs the UI kit's screens call.
package stubs.gateway;

final class UiApis {

    private UiApis() {
    }

    static void registerAll(GatewayServer gateway) {
        gateway.register(DivisionApi.NAME, new DivisionApi(gateway));
        gateway.register(CloudVideoApi.NAME, new CloudVideoApi());
    }
}
