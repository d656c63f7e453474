package com.alibaba.intl.android.msgbox.sdk.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.msgbox.sdk.pojo.MessageBoxPageInfo;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The message box's gateway calls: a page of the signed-in user's notifications (with the card
 * templates they are drawn with), marking one notification read, and marking all of a type read.
 * A call the gateway answers with an error throws it.
 */
public class BizMessageBox {

    /** The tree names none of the message-box APIs; these names are the build's own. */
    static final String API_LIST = "mtop.alibaba.icbu.msgbox.notification.list";
    static final String API_READ = "mtop.alibaba.icbu.msgbox.notification.read";
    static final String API_READ_ALL = "mtop.alibaba.icbu.msgbox.notification.readAll";

    private static final BizMessageBox INSTANCE = new BizMessageBox();

    public static BizMessageBox getInstance() {
        return INSTANCE;
    }

    /** Page pageIndex (from 0) of pageSize notifications, newest first. */
    public MessageBoxPageInfo fetchMessageBoxList(int pageIndex, int pageSize) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_LIST, "1.0", "POST");
        wrapper.addRequestParameters("pageIndex", String.valueOf(pageIndex));
        wrapper.addRequestParameters("pageSize", String.valueOf(pageSize));
        return call(wrapper).parseResponseDataAsObject(MessageBoxPageInfo.class);
    }

    /** Whether the gateway marked the notification read. */
    public boolean markMessageRead(String messageId) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_READ, "1.0", "POST");
        wrapper.addRequestParameters("messageId", messageId);
        return success(call(wrapper));
    }

    /** Whether the gateway marked every notification of the type read. */
    public boolean markAllMessagesRead(String messageType) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_READ_ALL, "1.0", "POST");
        wrapper.addRequestParameters("messageType", messageType);
        return success(call(wrapper));
    }

    private static MtopResponseWrapper call(MtopRequestWrapper wrapper) throws MtopException {
        MtopResponseWrapper response = MtopClient.syncRequest(wrapper);
        if (!response.isApiSuccess()) {
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        return response;
    }

    private static boolean success(MtopResponseWrapper response) {
        JSONObject data = JSON.parseObject(response.getDataAsJsonString());
        return data != null && data.getBooleanValue("success");
    }
}
