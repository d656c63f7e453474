/*
 * Routes an upload request for a local media file to a handler chosen by message type and starts
 * it. The constructor fills a map from upload type to a tracking name, and uploadFile looks that
 * name up and passes it to the handler. uploadFile checks the path and the type, builds the
 * handler for type 7, 8 or 9, then calls execute. Each rejection calls listener.onError and
 * returns before any handler is built. The handler reports the upload result through the same
 * listener.
 */
package com.alibaba.im.common.paas.facade;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.im.common.message.FileUpdateListener;
import com.alibaba.im.common.message.utils.MessageOssUtils;
import com.alibaba.im.common.paas.facade.upload.DTAudioFileUploadHandler;
import com.alibaba.im.common.paas.facade.upload.DTBasicOssFileUploadHandler;
import com.alibaba.im.common.paas.facade.upload.DTImageUploadHandler;
import com.alibaba.im.common.paas.facade.upload.DTVideoOssUploadHandler;
import com.alibaba.openatm.PaasOriginalMsgType;
import com.alibaba.openatm.util.ImLog;

import java.util.HashMap;
import java.util.Map;

public final class DTOssFileSyncProvider implements IDTFileSyncProvider {


    private static final String TAG = "DTOssFileSyncOpenPoint";

    /**
     * Keys are the only upload types accepted; each value is passed to the handler as its track
     * type.
     */
    private final Map<Integer, String> mUploadTypeMapping = new HashMap<>();

    public DTOssFileSyncProvider() {
        mUploadTypeMapping.put(7, "imageCard");
        mUploadTypeMapping.put(9, "videoCard");
        mUploadTypeMapping.put(8, "voice");
    }

    @Override
    public void uploadFile(@PaasOriginalMsgType int uploadType,
                           String localPath,
                           final FileUpdateListener updateListener,
                           AIMMessage message) {

        // Null or empty paths are rejected with code OpenPoint02 before the type lookup, so this
        // check runs first even for unsupported types.
        if (TextUtils.isEmpty(localPath)) {
            updateListener.onError("OpenPoint02", "error=localPath_empty;" + "uploadType=" + uploadType);
            return;
        }
        // An unmapped type, for example 1, gives null here and is rejected with OpenPoint03.
        String mappingType = mUploadTypeMapping.get(uploadType);
        if (mappingType == null) {
            updateListener.onError("OpenPoint03", "Not Support this uploadType: " + uploadType);
            return;
        }
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "uploadFile. uploadType=" + uploadType
                    + ",localPath=" + localPath
                    + ",updateListener=" + updateListener
                    + ",message=" + message);
        }

        // One shared context from the OSS utility singleton is handed to whichever handler is
        // built.
        Context context = MessageOssUtils.getInstance().getContext();
        DTBasicOssFileUploadHandler uploadHandler = null;
        switch (uploadType) {
            // 图片
            case 7:
                uploadHandler = new DTImageUploadHandler(context, mappingType, localPath, message, updateListener);
                break;

            // 语音
            case 8:
                uploadHandler = new DTAudioFileUploadHandler(context, mappingType, localPath, message, updateListener);
                break;

            // 视频
            case 9:
                uploadHandler = new DTVideoOssUploadHandler(context,
                        mappingType, localPath, message, updateListener);
                break;
            default:
                break;
        }

        // Reached only when a type is in the map but has no case in the switch; it reuses code
        // OpenPoint03 with a different message.
        if (uploadHandler == null) {
            updateListener.onError("OpenPoint03", "NO UPLOAD HANDLER");
            return;
        }

        uploadHandler.execute();
    }
}
