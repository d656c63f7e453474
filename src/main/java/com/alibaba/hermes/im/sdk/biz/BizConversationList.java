/*
 * Runs two conversation-list lookups and returns plain Java results through a lazily created
 * singleton that holds one API worker. fetchChatProductInfo maps each target aliId to a product
 * picture URL taken from the response's object.list array. queryBoundAlibabaAliId resolves a
 * numeric uid to a bound aliId. Both throw MtopException on a null or failed response, but return
 * an empty map or null when their input is missing.
 */
package com.alibaba.hermes.im.sdk.biz;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.hermes.im.sdk.api.ConversationListApi;
import com.alibaba.hermes.im.sdk.api.ConversationListApi_ApiWorker;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizConversationList {
    private final ConversationListApi mApi = new ConversationListApi_ApiWorker();

    public static BizConversationList getInstance() {
        return Inner.INSTANCE;
    }


    public static final class Inner {
        private static final BizConversationList INSTANCE = new BizConversationList();

        private Inner() {
        }
    }

    private BizConversationList() {
    }

    /**
     * 根据会话列表的目标id列表获取会话头部需要展示商品数据
     */
    @NonNull
    public Map<String, String> fetchChatProductInfo(List<String> aliIds, String selfAliId) throws Exception {
        final Map<String, String> aliId2Url = new HashMap<>();
        // Null or empty ids, or an empty selfAliId, skip the request and return an empty map,
        // never null.
        if (aliIds != null && !aliIds.isEmpty() && !TextUtils.isEmpty(selfAliId)) {
            String idList = JSON.toJSONString(aliIds);
            MtopResponseWrapper result = mApi.fetchChatProductInfo(selfAliId, idList);

            if (result != null && result.isApiSuccess()) {
                final JSONObject jsonObject = result.getDataJsonObject();
                // Without an "object" key the map stays empty. If the key is present, "list" must
                // exist and every entry must carry productPicUrl and aliId, because org.json
                // getString throws JSONException when a key is missing.
                if (jsonObject.has("object")) {
                    JSONArray objects = jsonObject.getJSONObject("object").getJSONArray("list");
                    for (int i = 0; i < objects.length(); i++) {
                        JSONObject object = objects.getJSONObject(i);
                        String url = object.getString("productPicUrl");
                        String aliId = object.getString("aliId");
                        // Entries with an empty id or URL are skipped; if an aliId repeats, the
                        // later URL overwrites the earlier one.
                        if (!TextUtils.isEmpty(aliId) && !TextUtils.isEmpty(url)) {
                            aliId2Url.put(aliId, url);
                        }
                    }
                }
            } else {
                throw new MtopException("response error");
            }
        }
        return aliId2Url;
    }

    @Nullable
    public String queryBoundAlibabaAliId(String targetUid) throws Exception {
        // Trimming comes before the emptiness check, so a blank uid returns null. A non-numeric
        // uid makes Long.parseLong throw NumberFormatException.
        targetUid = targetUid != null ? targetUid.trim() : null;
        if (TextUtils.isEmpty(targetUid)) {
            return null;
        }
        MtopResponseWrapper result = mApi.queryBindId(Long.parseLong(targetUid));
        if (result != null && result.isApiSuccess()) {
            JSONObject jsonObject = result.getDataJsonObject();
            if (jsonObject != null) {
                JSONObject data = jsonObject.optJSONObject("data");
                // Prefers aliId inside a nested "data" object and otherwise reads a top-level
                // aliId. Because the fallback value is null, a missing key yields null rather than
                // an empty string.
                return data != null ? data.optString("aliId", null) : jsonObject.optString("aliId", null);
            }
        } else {
            throw new MtopException("response error");
        }
        return null;
    }

}
