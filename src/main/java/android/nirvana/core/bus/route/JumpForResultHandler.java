/*
 * Handler that hands a for-result request to the route API of the provider RouteConfig returns for
 * the owning InterceptRouteApi's config.
 */
package android.nirvana.core.bus.route;

import unnamed.RouteRequest;

public class JumpForResultHandler implements BeforeInvokeHandler.DefaultHandler {
    public final InterceptRouteApi interceptApi;

    public JumpForResultHandler(InterceptRouteApi interceptApi) {
        this.interceptApi = interceptApi;
    }

    @Override
    public void handle(RouteRequest request) {
        RouteConfig.getRouteProvider(this.interceptApi.routeConfig).getRouteApi().jumpPageForResult(request);
    }
}
