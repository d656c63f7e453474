/*
 * Creates network calls for MTOP requests: when the request's w flag is set it picks the alternate
 * call type, otherwise the default one, and both get the stored context.
 */
package unnamed;

import android.content.Context;

import mtopsdk.network.Call;
import mtopsdk.network.domain.Request;

public class MtopCallFactory implements Call.Factory {
    public Context appContext;

    public MtopCallFactory(Context context) {
        this.appContext = context;
    }

    @Override // mtopsdk.network.Call.Factory
    public Call newCall(Request request) {
        if (request.w) {
            return new AlternateNetworkCall(request, this.appContext);
        }
        return new DefaultNetworkCall(request, this.appContext);
    }
}
