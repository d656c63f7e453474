// Stand-in for the network SDK's body stream handed over a binder.
package anetwork.channel.aidl;

import android.os.RemoteException;

public interface ParcelableInputStream {
    int read(byte[] buffer) throws RemoteException;

    int available() throws RemoteException;

    /** The announced body length, or 0 when unknown. */
    int length() throws RemoteException;

    void close() throws RemoteException;
}
