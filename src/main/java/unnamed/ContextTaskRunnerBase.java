package unnamed;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.Connection;
import anetwork.channel.http.HttpUrlConnectionNetwork;
import anetwork.channel.http.NetworkSdkSetting;

/**
 * A network SDK client bound to a context; the type says which transport the caller asked for,
 * and every type goes over the one HTTP transport here.
 */
public class ContextTaskRunnerBase implements Network {
    private final Network mNetwork = new HttpUrlConnectionNetwork();
    public final int type;

    public ContextTaskRunnerBase(Context context, int type) {
        NetworkSdkSetting.init(context);
        this.type = type;
    }

    @Override
    public Response syncSend(Request request, Object context) {
        return mNetwork.syncSend(request, context);
    }

    @Override
    public Connection getConnection(Request request, Object context) {
        return ((HttpUrlConnectionNetwork) mNetwork).getConnection(request, context);
    }
}
