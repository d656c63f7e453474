// Stand-in for the network SDK's body stream handed over a binder.
package anetwork.channel.aidl;

import android.os.RemoteException;

public interface ParcelableInputStream {
    int read(byte[] buffer) throws RemoteException;

    int available() throws RemoteException;

    /** The announced body length, or 0 when unknown. */
    int length() throws RemoteException;

    void close() throws RemoteException;

    /** One byte, or -1 at the end. */
    default int readByte() throws RemoteException {
        byte[] one = new byte[1];
        return read(one) <= 0 ? -1 : (one[0] & 0xff);
    }

    /** Skips up to n bytes; the number skipped. */
    default long skip(int n) throws RemoteException {
        if (n <= 0) {
            return 0;
        }
        byte[] buffer = new byte[Math.min(n, 8192)];
        long skipped = 0;
        while (skipped < n) {
            int got = read(buffer.length <= n - skipped ? buffer : new byte[(int) (n - skipped)]);
            if (got <= 0) {
                break;
            }
            skipped += got;
        }
        return skipped;
    }

    /** Reads up to len bytes into buffer at off; -1 at the end. */
    default int readBytes(byte[] buffer, int off, int len) throws RemoteException {
        byte[] part = new byte[len];
        int got = read(part);
        if (got > 0) {
            System.arraycopy(part, 0, buffer, off, got);
        }
        return got;
    }
}
