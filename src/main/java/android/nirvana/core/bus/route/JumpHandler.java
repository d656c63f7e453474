/*
 * Handler that hands a request to the route API of the provider RouteConfig returns for the owning
 * InterceptRouteApi's config.
 */
package android.nirvana.core.bus.route;

import unnamed.RouteRequest;

public class JumpHandler implements BeforeInvokeHandler.DefaultHandler {
    public final InterceptRouteApi interceptApi;

    public JumpHandler(InterceptRouteApi api) {
        this.interceptApi = api;
    }

    @Override
    public void handle(RouteRequest request) {
        RouteConfig.getRouteProvider(this.interceptApi.routeConfig).getRouteApi().jumpPage(request);
    }
}
