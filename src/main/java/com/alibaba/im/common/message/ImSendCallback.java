package com.alibaba.im.common.message;

import android.alibaba.track.base.model.TrackFrom;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.model.IMsgStructElement;

import java.util.List;

/**
 * What the chat input bar hands to its page: each thing the user sends (text, text with
 * mentions, a card, a product, a voice note, an image or video by path, a local file), each edit
 * of the text, the chat it sends to, and the pickers it starts for a result.
 */
public interface ImSendCallback {

    ImTarget getImTarget();

    /** The text in the box changed; true when the page handled it. */
    boolean onEditText(String msg);

    boolean onSendText(String msg, @Nullable ImMsgInfo msgInfo);

    boolean onSendAtMsg(List<IMsgStructElement> msg, @Nullable ImMsgInfo msgInfo);

    boolean onSendProduct(String productId);

    void onSendCard(String cardUrl, ImMsgInfo msgInfo);

    void onSendVoice(String filePath, int voiceScene, long voiceSecond, String voiceText);

    /** Sends the image or video at path; isDelete: the file is a temporary one to delete after. */
    void sendImageOrVideo(String path, boolean isDelete, boolean isOriginal, @Nullable TrackFrom trackFrom);

    void sendLocalFile(FileChooserItem item, @Nullable TrackFrom trackFrom);

    void startActivityForResult(Intent intent, int requestCode);
}
