/*
 * Sends one monitor event per stage of parsing card messages for search, each through
 * ImUtils.monitorUT. Every event carries a TrackMap that starts with the account's selfAliId and
 * adds the fields of that stage.
 */
package com.alibaba.im.common.message.search;

import android.alibaba.track.base.model.TrackMap;

import com.alibaba.openatm.util.ImUtils;

/**
 * Monitor events of the parsing of card messages for chat search.
 */
public class ImSearchTracks {

    public static void trackParseMessageStart(String selfAliId, int size) {
        ImUtils.monitorUT("IMSearchParseStart", new TrackMap("selfAliId", selfAliId).addMap("size", size));
    }

    public static void trackParseMessageNotStart(String selfAliId, String reason) {
        ImUtils.monitorUT("IMSearchParseNotStart", new TrackMap("selfAliId", selfAliId).addMap("reason", reason));
    }

    public static void trackParseMessageSuccess(String selfAliId, String messageId, int count) {
        ImUtils.monitorUT("IMSearchParseSuccess", new TrackMap("selfAliId", selfAliId)
                .addMap("messageId", messageId).addMap("count", count));
    }

    /**
     * limited goes out as a boolean next to the failure message; a failure that ends in deletion
     * has its own event name in trackParseMessageFailDeleteFinally.
     */
    public static void trackParseMessageFail(String selfAliId, String messageId, String failMsg, boolean limited) {
        ImUtils.monitorUT("IMSearchParseFail", new TrackMap("selfAliId", selfAliId)
                .addMap("messageId", messageId).addMap("failMsg", failMsg).addMap("limited", limited));
    }

    public static void trackParseMessageFailDeleteFinally(String selfAliId, String messageId, String failMsg) {
        ImUtils.monitorUT("IMSearchParseFailDelete", new TrackMap("selfAliId", selfAliId)
                .addMap("messageId", messageId).addMap("failMsg", failMsg));
    }

    /**
     * Carries only the account id, with no count or message id.
     */
    public static void trackParseMessageFinish(String selfAliId) {
        ImUtils.monitorUT("IMSearchParseFinish", new TrackMap("selfAliId", selfAliId));
    }
}
