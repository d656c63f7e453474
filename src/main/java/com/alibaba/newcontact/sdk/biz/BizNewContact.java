package com.alibaba.newcontact.sdk.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.api.pojo.ContactRequestParam;
import com.alibaba.im.common.contact.model.ContactRequestId;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.newcontact.sdk.pojo.NContactPojo;

/**
 * The contact service's gateway calls: the profiles of a page of contacts.
 */
public class BizNewContact {

    /** The tree names no API for the contacts' profiles; this name is the build's own. */
    static final String API_CONTACT_EXT_INFO = "mtop.alibaba.icbu.im.contact.ext.info.get";

    private static final BizNewContact INSTANCE = new BizNewContact();

    public static BizNewContact getInstance() {
        return INSTANCE;
    }

    /** The profiles of the requested contacts; throws when the gateway answers an error. */
    public NContactPojo requestContactExtInfo(String selfAliId, ContactRequestParam param) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_CONTACT_EXT_INFO, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        JSONArray ids = new JSONArray();
        for (ContactRequestId id : param.ids) {
            JSONObject item = new JSONObject();
            item.put("aliId", id.aliId);
            item.put("chatToken", id.chatToken);
            ids.add(item);
        }
        wrapper.addRequestParameters("ids", ids.toJSONString());
        if (param.secretCId != null) {
            wrapper.addRequestParameters("secretCId", param.secretCId);
        }
        MtopResponseWrapper response = MtopClient.syncRequest(wrapper, MtopResponseWrapper.class);
        if (!response.isApiSuccess()) {
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        return JSON.parseObject(response.getDataAsJsonString(), NContactPojo.class);
    }

    /** The profile of one contact, asked with the chat's token. */
    public NContactPojo requestContactExtInfo(String selfAliId, String targetAliId, com.alibaba.im.common.api.pojo.ApiTokenParam param)
            throws MtopException {
        String chatToken = param != null ? param.getChatToken() : null;
        return requestContactExtInfo(selfAliId, new ContactRequestParam(
                java.util.Collections.singletonList(new ContactRequestId(targetAliId, chatToken)), null));
    }
}
