// Stand-in for the IM PaaS SDK's (DingTalk AIM) message search service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AIMSearchService {
    private final DPSUserId userId;

    AIMSearchService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }

    /** Messages the user sees in the named conversations whose text, title or summary holds the keyword (any case). */
    public void searchChatContent(AIMSearchChatContentParams params, AIMSearchChatContentListener listener) {
        if (params.keyword == null || params.keyword.isEmpty()) {
            listener.onFailure(new DPSError(AIMMsgService.ERR_NOT_FOUND, "keyword is empty"));
            return;
        }
        ArrayList<AIMMessage> hits = search(params.keyword, params.cids, params.supportMsgTypes, params.startTime, params.endTime, true);
        if (!params.isAsc) {
            Collections.reverse(hits);
        }
        ArrayList<AIMSearchChatResult> page = new ArrayList<>();
        int end = params.maxNum > 0 ? Math.min(hits.size(), params.offset + params.maxNum) : hits.size();
        for (int i = Math.max(0, params.offset); i < end; i++) {
            page.add(new AIMSearchChatResult(hits.get(i)));
        }
        listener.onSuccess(page, hits.size());
    }

    /** The same search over the messages on the server, newest first; the cursor is the next offset. */
    public void searchRemoteChatContent(AIMSearchRemoteChatContentParams params, AIMSearchRemoteChatContentListener listener) {
        if (params.keyword == null || params.keyword.isEmpty()) {
            listener.onFailure(new DPSError(AIMMsgService.ERR_NOT_FOUND, "keyword is empty"));
            return;
        }
        ArrayList<AIMMessage> hits = search(params.keyword, params.cids, params.supportMsgTypes, params.startTime, params.endTime, false);
        Collections.reverse(hits);
        ArrayList<AIMSearchRemoteChatResult> page = new ArrayList<>();
        int start = Math.max(0, params.offset);
        int end = params.maxNum > 0 ? Math.min(hits.size(), start + params.maxNum) : hits.size();
        for (int i = start; i < end; i++) {
            AIMSearchRemoteChatResult result = new AIMSearchRemoteChatResult();
            result.cid = hits.get(i).cid;
            result.mid = hits.get(i).mid;
            page.add(result);
        }
        AIMSearchRemoteExtraInfo extra = new AIMSearchRemoteExtraInfo();
        extra.hasMore = end < hits.size();
        extra.nextCursor = extra.hasMore ? String.valueOf(end) : null;
        listener.onSuccess(page, extra);
    }

    private ArrayList<AIMMessage> search(String keyword, List<String> cids, List<AIMMsgContentType> types,
                                         long startTime, long endTime, boolean local) {
        String key = keyword.toLowerCase(Locale.ROOT);
        ArrayList<AIMMessage> hits = new ArrayList<>();
        for (String cid : cids != null ? cids : AIMMsgStore.cids()) {
            for (AIMMessage message : AIMMsgStore.list(cid, userId, local)) {
                AIMMsgContent content = message.content;
                if (content == null || message.isRecall || message.createdAt < startTime || message.createdAt > endTime
                        || (types != null && !types.isEmpty() && !types.contains(content.contentType))) {
                    continue;
                }
                for (String text : new String[]{content.textContent != null ? content.textContent.text : null, content.title, content.summary}) {
                    if (text != null && text.toLowerCase(Locale.ROOT).contains(key)) {
                        hits.add(message);
                        break;
                    }
                }
            }
        }
        Collections.sort(hits, (a, b) -> Long.compare(a.createdAt, b.createdAt));
        return hits;
    }
}
