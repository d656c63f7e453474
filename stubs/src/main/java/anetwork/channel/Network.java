// Stand-in for the network SDK's client: whole-body sends and streamed connections.
package anetwork.channel;

import android.os.RemoteException;

import anetwork.channel.aidl.Connection;

public interface Network {
    Response syncSend(Request request, Object context);

    Connection getConnection(Request request, Object context) throws RemoteException;
}
