/*
 * Checks how conversation-list rows are restored from their cached JSON, which time they sort by,
 * and how the list diff matches and compares rows. These are plain JUnit tests, with no
 * Robolectric runner and no gateway. Every row comes from one builder, so a test varies only the
 * conversation id, the modify time, the last message time and the unread count.
 */
package com.alibaba.hermes.im.conversationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.conversationlist.diff.CLDiffCallback;
import com.alibaba.hermes.im.conversationlist.model.CLItemDisplayModel;
import com.alibaba.hermes.im.conversationlist.model.CLMessageType;
import com.alibaba.openatm.model.ImMessage;

import org.junit.Test;

/**
 * The cached conversation-list rows: restoring them from their JSON form, the time they sort by,
 * and how the list diff matches rows.
 */
public class CLItemModelTest {

    /**
     * A null lastMsgTime leaves out the lastMsg object entirely. Otherwise the row gets a text
     * message with id "m-" plus the conversation id, sent by self, sent successfully and unread.
     * Every row is pinned on top, and its contact has no avatar key.
     */
    private static JSONObject row(String id, long modifyTime, Long lastMsgTime, int unread) {
        // Starts with a comma, so it can be spliced after draftContent inside basicModel.
        String lastMsg = lastMsgTime == null ? "" : ",\"lastMsg\":{\"id\":\"m-" + id + "\",\"isSendByMySelf\":true,"
                + "\"timeStamp\":" + lastMsgTime + ",\"sendStatus\":\"_SEND_SUCCESS\",\"readStatus\":\"_UNREAD\","
                + "\"type\":\"TEXT\",\"content\":\"hello\"}";
        return JSON.parseObject("{\"basicModel\":{\"id\":\"" + id + "\",\"selfAliId\":\"me\",\"targetAliId\":\"t-" + id
                + "\",\"modifyTimeStamp\":" + modifyTime + ",\"isTop\":true,\"unreadNumber\":" + unread
                + ",\"draftContent\":\"\"" + lastMsg + "},"
                + "\"contactModel\":{\"nickName\":\"Supplier\",\"companyName\":\"ACME\"},\"productPicUrl\":null}");
    }

    @Test
    public void restoresRowAndSortsByLaterOfModifyAndLastMessageTime() {
        CLItemDisplayModel model = CLItemDisplayModel.Companion.restoreFromJson(row("c1", 100L, 250L, 3));

        assertEquals("c1", model.getBasicModel().getId());
        assertTrue(model.getBasicModel().isTop());
        // The JSON has no mute key, and the test expects it to be restored as false.
        assertFalse(model.getBasicModel().isMute());
        assertEquals(3, model.getBasicModel().getUnreadNumber());
        assertEquals(ImMessage.SendStatus._SEND_SUCCESS, model.getBasicModel().getLastMsg().getSendStatus());
        assertEquals(CLMessageType.TEXT, model.getBasicModel().getLastMsg().getType());
        assertEquals("Supplier", model.getContactModel().getNickName());
        assertNull(model.getContactModel().getAvatarUrl());
        // For modify 100 and message 250, the later time, 250, is used; with no message, below,
        // the modify time 400 is used.
        assertEquals(250L, model.getBasicModel().getLatestTimeStamp());

        CLItemDisplayModel noMessage = CLItemDisplayModel.Companion.restoreFromJson(row("c2", 400L, null, 0));
        assertNull(noMessage.getBasicModel().getLastMsg());
        assertEquals(400L, noMessage.getBasicModel().getLatestTimeStamp());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMessageTypeFailsRestore() {
        JSONObject json = row("c1", 1L, 2L, 0);
        // STICKER is not a CLMessageType name, and restoring is expected to throw rather than fall
        // back to a default type.
        json.getJSONObject("basicModel").getJSONObject("lastMsg").put("type", "STICKER");
        CLItemDisplayModel.Companion.restoreFromJson(json);
    }

    @Test
    public void diffMatchesRowsByConversationIdAndRebindsOnAnyChange() {
        CLDiffCallback diff = new CLDiffCallback();
        CLItemDisplayModel before = CLItemDisplayModel.Companion.restoreFromJson(row("c1", 100L, 250L, 3));
        // Differs from before only in its unread count, 3 against 0.
        CLItemDisplayModel read = CLItemDisplayModel.Companion.restoreFromJson(row("c1", 100L, 250L, 0));
        CLItemDisplayModel other = CLItemDisplayModel.Companion.restoreFromJson(row("c2", 100L, 250L, 3));

        // Rows match by conversation id even when the unread count changes, but their contents
        // differ, so the row is bound again. An equal rebuild compares equal, so contents are
        // compared by value and not by identity.
        assertTrue(diff.areItemsTheSame(before, read));
        assertFalse(diff.areContentsTheSame(before, read));
        assertTrue(diff.areContentsTheSame(before, CLItemDisplayModel.Companion.restoreFromJson(row("c1", 100L, 250L, 3))));
        assertFalse(diff.areItemsTheSame(before, other));
    }
}
