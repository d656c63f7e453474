// Stand-in for the network SDK's data-frame callback of a long-lived session (with the frame's id
// and extra info). It lives with the app's sources because it takes the app's unnamed NetSession.
package anet.channel;

import java.util.Map;

import unnamed.NetSession;

public interface CustomDataFrameCb {
    void onDataReceive(NetSession session, byte[] data, int offset, int length, int dataId,
                       Map<String, Object> extraInfo);

    void onException(int dataId, int code, boolean reason, String errorDetail,
                     Map<String, Object> extraInfo);
}
