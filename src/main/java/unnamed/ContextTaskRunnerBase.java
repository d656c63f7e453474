package unnamed;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.Connection;
import anetwork.channel.http.HttpUrlConnectionNetwork;
import anetwork.channel.http.NetworkSdkSetting;

/**
 * A network SDK client bound to a context. The type names the transport the caller asked for;
 * every type goes over the one HTTP transport here.
 */
public class ContextTaskRunnerBase implements Network {
    private final HttpUrlConnectionNetwork mNetwork = new HttpUrlConnectionNetwork();

    public ContextTaskRunnerBase(Context context, int type) {
        NetworkSdkSetting.init(context);
    }

    @Override
    public Response syncSend(Request request, Object context) {
        return mNetwork.syncSend(request, context);
    }

    @Override
    public Connection getConnection(Request request, Object context) {
        return mNetwork.getConnection(request, context);
    }
}
