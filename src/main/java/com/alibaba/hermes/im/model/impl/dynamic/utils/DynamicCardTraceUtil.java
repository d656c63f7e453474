/*
 * Static tracking helpers for dynamic cards. One reports the card kind read from a message body as
 * a monitor metric, and the other logs a click event against the page's tracking info.
 */
package com.alibaba.hermes.im.model.impl.dynamic.utils;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;

import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImUtils;

/**
 * Tracking of dynamic cards: the kind of card a message holds, and clicks on a card's parts.
 */
public class DynamicCardTraceUtil {

    public static void trackDynamicCardType(String msgId, String body) {
        // The card kind comes from BusinessCardUtil parsing the raw body.
        ImUtils.monitorUT("ImDynamicCardType", new TrackMap("msgId", msgId)
                .addMap("cardType", BusinessCardUtil.getBusinessCardType(body)));
    }

    public static void traceClick(FbEventData eventData, ImMessage message, PageTrackInfo pageTrackInfo, String scene) {
        // Null event data or a null message leaves the matching fields null instead of failing,
        // while the scene is always recorded.
        TrackMap trackMap = new TrackMap("scene", scene)
                .addMap("viewName", eventData != null ? eventData.viewName : null)
                .addMap("action", eventData != null ? eventData.action : null)
                .addMap("msgId", message != null ? message.getId() : null);
        BusinessTrackInterface.getInstance().trackEventWithParams(pageTrackInfo, "DynamicCardClick", trackMap);
    }
}
