// Stand-in for the network SDK's (old) data-frame callback of a long-lived session. It lives with
// the app's sources because it takes the app's unnamed NetSession.
package anet.channel;

import unnamed.NetSession;

public interface DataFrameCb {
    void onDataReceive(NetSession session, byte[] data, int offset, int length);

    void onException(int dataId, int code, boolean reason, String errorDetail);
}
