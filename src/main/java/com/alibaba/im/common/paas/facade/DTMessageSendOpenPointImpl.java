package com.alibaba.im.common.paas.facade;

import android.text.TextUtils;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgHookPreSendMsgListener;
import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.im.common.message.FileUpdateListener;
import com.alibaba.im.common.message.model.newmsgbody.NewImageMsgBody;
import com.alibaba.im.common.message.model.newmsgbody.NewVideoMsgBody;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;

import java.util.Map;

/**
 * Before a picture, video or voice message goes to the server, its local file is uploaded
 * (DTOssFileSyncProvider) and the message takes the uploaded address as its "url"; other messages,
 * and media already uploaded, go on unchanged.
 */
public class DTMessageSendOpenPointImpl implements IDTMessageSendOpenPoint {

    private static final int ERR_UPLOAD = -1001;

    private final IDTFileSyncProvider mFileSyncProvider = new DTOssFileSyncProvider();

    @Override
    public void processBeforeSendRemote(AIMMessage message, AIMMsgHookPreSendMsgListener listener) {
        int type = PaasMessageUtils.getMsgType(message);
        String localPath = localPath(type, message);
        if (TextUtils.isEmpty(localPath)) {
            listener.onSuccess(message);
            return;
        }
        mFileSyncProvider.uploadFile(type, localPath, new FileUpdateListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                listener.onFailure(new DPSError(ERR_UPLOAD, errorCode + ":" + errorMsg));
            }

            @Override
            public void onFinish(String url, Map<String, String> ext) {
                Map<String, Object> data = PaasMessageUtils.getOriginalData(message);
                data.put("url", url);
                PaasMessageUtils.setOriginalData(message, data);
                listener.onSuccess(message);
            }
        }, message);
    }

    /** The local file still to upload: of a picture (7) or video (9) without a remote address. */
    private static String localPath(int type, AIMMessage message) {
        Map<String, Object> data = PaasMessageUtils.getOriginalData(message);
        if (type == 7) {
            NewImageMsgBody body = new NewImageMsgBody(data, message.getLocalExtension());
            return TextUtils.isEmpty(body.getUrl()) ? body.getLocalUrl() : null;
        }
        if (type == 9) {
            NewVideoMsgBody body = new NewVideoMsgBody(data, message.getLocalExtension());
            return TextUtils.isEmpty(body.getUrl()) ? body.getLocalVideoPath() : null;
        }
        return null;
    }
}
