// Stand-in for the mtop SDK's stream listener. It lives with the app's sources, not in stubs/,
// because its callbacks take the stream types that the app's unnamed package holds.
package com.taobao.tao.stream;

import mtopsdk.mtop.domain.BaseOutDo;

import unnamed.MtopStreamResponse;
import unnamed.MtopStreamError;
import unnamed.MtopStreamFinish;

public interface IMtopStreamListener {

    void onReceiveData(MtopStreamResponse response, BaseOutDo baseOutDo, int requestId, Object opaque);

    void onFinish(MtopStreamFinish mtopStreamFinish, int requestId, Object opaque);

    void onError(MtopStreamError mtopStreamError, int requestId, Object opaque);
}
