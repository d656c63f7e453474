// Stand-in gateway (stubs.gateway): registers the APIs that the app's start calls.
package stubs.gateway;

final class StartApis {

    private StartApis() {
    }

    static void registerAll(GatewayServer gateway) {
        gateway.register(AttributionApi.NAME, new AttributionApi());
        gateway.register(AppUpdateApi.NAME, new AppUpdateApi());
        gateway.register(EventpackApi.NAME, new EventpackApi());
        gateway.register(DeviceScoreApi.NAME, new DeviceScoreApi());
        gateway.register(CollectionInfoApi.NAME, new CollectionInfoApi());
        gateway.register(RecommendCurrencyApi.NAME, new RecommendCurrencyApi());
        gateway.register(SupportLanguagesApi.NAME, new SupportLanguagesApi());
    }
}
