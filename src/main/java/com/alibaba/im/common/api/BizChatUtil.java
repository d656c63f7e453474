package com.alibaba.im.common.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.api.pojo.DTAuthTokenPojo;
import com.alibaba.im.common.api.pojo.IdPojo;
import com.alibaba.im.common.api.pojo.ListConversationResponse;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.Collections;
import java.util.List;

/**
 * The chat's gateway calls. getIds maps account ids: type 0 looks up by login id, type 1 by ali id;
 * dtAuthGetToken fetches the IM engine's tokens.
 */
public class BizChatUtil {

    static final String API_GET_IDS = "mtop.alibaba.icbu.im.account.ids.get";
    static final String API_DT_AUTH_TOKEN = "mtop.alibaba.icbu.im.dt.auth.token.get";
    /** The tree names no API for the server's conversation list; this name is the build's own. */
    static final String API_LIST_CONVERSATIONS = "mtop.alibaba.icbu.im.conversation.list";

    private static final BizChatUtil INSTANCE = new BizChatUtil();

    public static BizChatUtil getInstance() {
        return INSTANCE;
    }

    public List<IdPojo> getIds(int type, String id) throws MtopException {
        return getIds(type, id, null);
    }

    public List<IdPojo> getIds(int type, String id, ApiTokenParam param) throws MtopException {
        return requestIds(type, id, param);
    }

    public List<IdPojo> getIds(int type, List<String> ids) throws MtopException {
        return requestIds(type, TextUtils.join(",", ids), null);
    }

    /** The IM engine's access and refresh tokens for the account; null when the answer has no data. */
    public DTAuthTokenPojo dtAuthGetToken(String aliId, int connectTimeout, int readTimeout, int retryCount) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_DT_AUTH_TOKEN, "1.0", "POST");
        wrapper.addRequestParameters("aliId", aliId);
        wrapper.setConnectionTimeoutMilliSecond(connectTimeout);
        wrapper.setSocketTimeoutMilliSecond(readTimeout);
        wrapper.setRetryTimes(retryCount);
        return MtopClient.syncRequest(wrapper, DTAuthTokenPojo.class);
    }

    private List<IdPojo> requestIds(int type, String ids, ApiTokenParam param) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_GET_IDS, "1.0", "POST");
        wrapper.addRequestParameters("type", type);
        wrapper.addRequestParameters("ids", ids);
        if (param != null && param.getChatToken() != null) {
            wrapper.addRequestParameters("chatToken", param.getChatToken());
        }
        MtopResponseWrapper response = MtopClient.syncRequest(wrapper, MtopResponseWrapper.class);
        if (!response.isApiSuccess()) {
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        JSONObject data = JSON.parseObject(response.getDataAsJsonString());
        JSONArray list = data == null ? null : data.getJSONArray("list");
        return list == null ? Collections.<IdPojo>emptyList() : list.toJavaList(IdPojo.class);
    }

    /**
     * The account's conversations on the server whose last message is older than endTime (0: the newest),
     * at most pageSize; null when the request fails.
     */
    public ListConversationResponse listConversations(String aliId, long endTime, int pageSize) {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_LIST_CONVERSATIONS, "1.0", "POST");
        wrapper.addRequestParameters("aliId", aliId);
        wrapper.addRequestParameters("endTime", endTime);
        wrapper.addRequestParameters("pageSize", pageSize);
        try {
            return MtopClient.syncRequest(wrapper, ListConversationResponse.class);
        } catch (MtopException e) {
            return null;
        }
    }
}
