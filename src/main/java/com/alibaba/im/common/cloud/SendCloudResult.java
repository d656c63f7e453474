package com.alibaba.im.common.cloud;

import com.alibaba.im.common.model.cloud.CloudFileCard;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A cloud-disk file ready to send in a chat: its card link (whose "type" parameter is the card
 * type), the file's download and thumbnail addresses, name, size, kind, pixel size and length,
 * and its node in the disk.
 */
public class SendCloudResult extends CloudFileCard {

    public SendCloudResult() {
    }

    /** The card a forward of a cloud-disk file came back with. */
    public SendCloudResult(CloudFileCard card) {
        fileCardUrl = card.fileCardUrl;
        redirectFileUrl = card.redirectFileUrl;
        thumbnailUrl = card.thumbnailUrl;
        name = card.name;
        size = card.size;
        fileType = card.fileType;
        mimeType = card.mimeType;
        width = card.width;
        height = card.height;
        duration = card.duration;
        nodeId = card.nodeId;
        parentNodeId = card.parentNodeId;
        md5 = card.md5;
    }

    public boolean isImage() {
        return "image".equals(fileType);
    }

    public boolean isVideo() {
        return "video".equals(fileType);
    }

    /** The "type" parameter of the card link, 0 when it has none. */
    public int getCardType() {
        try {
            String type = Uri.parse(fileCardUrl).getQueryParameter("type");
            return type != null ? Integer.parseInt(type) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The file as the message builders read it. */
    public Map<String, Object> getCloudMessageMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("fileType", fileType);
        map.put("redirectFileUrl", redirectFileUrl);
        map.put("thumbnailUrl", thumbnailUrl);
        map.put("mimeType", mimeType);
        map.put("width", width);
        map.put("height", height);
        map.put("duration", duration);
        map.put("size", size);
        map.put("cardType", getCardType());
        map.put("content", fileCardUrl);
        return map;
    }
}
