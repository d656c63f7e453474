/*
 * Base for reception-card buttons that turn a tap into a quoted reply. Subclasses supply the text
 * through buildSendContent and may override isAppend. onSend attaches the tapped message as a
 * reply reference, fills the input box and raises the keyboard. The actionParams of the first
 * event payload can override the quote title, set a placeholder hint and ask for numeric input,
 * and a usage event with the built text is logged on every call.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.control.reply.ReplyUtils;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.utils.ImTrace;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.openim.model.AtmMessageElement;
import com.alibaba.openatm.util.ImUtils;

/**
 * 接待卡片事件：将message作为引用消息回复，并把生成的内容填入输入框
 */
public abstract class DxBaseReceptionEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    /**
     * By default the input text is replaced. Subclasses return true to append instead, which
     * onSend maps to setTextToInputText mode 2 rather than 0.
     */
    public boolean isAppend(@Nullable IInputPluginView.OnChildInputViewAction action, ImMessage imMessage, FbEventData eventData) {
        return false;
    }

    /**
     * May return null; onSend treats null as an empty string.
     */
    abstract public String buildSendContent(@Nullable IInputPluginView.OnChildInputViewAction action, ImMessage imMessage, FbEventData eventData);

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, ImMessage imMessage, FbEventData eventData, PresenterChat presenterChat) {
        String text = buildSendContent(action, imMessage, eventData);
        if (text == null) {
            text = "";
        }
        // 构造ImMsgInfo 添加扩展外部需要引用的消息
        IcbuMessageExtraInfo extraInfo = ReplyUtils.buildNewReplyMessageExtra(presenterChat.getSelfAliId(), imMessage, eventData);

        // actionParams 中的 numberInput 限制输入为number
        boolean numberInput = false;
        // The quote title starts as the message's own content. It is replaced by
        // actionParams.title whenever actionParams is present, even when that title is null.
        String title = imMessage.getMessageElement().content();
        String placeholder = null;
        // actionParams is read only when data exists, has at least one element, and that first
        // element is a JSON object containing the actionParams key.
        if (!(eventData.data == null || eventData.data.length <=0 || !(eventData.data[0] instanceof JSONObject) || !((JSONObject) eventData.data[0]).containsKey("actionParams"))){
            numberInput = ((JSONObject) eventData.data[0]).getJSONObject("actionParams").getBooleanValue("numberInput");
            title = ((JSONObject) eventData.data[0]).getJSONObject("actionParams").getString("title");
            // 清空后出现placeholder
            placeholder = ((JSONObject) eventData.data[0]).getJSONObject("actionParams").getString("placeholder");
        }

        ImMsgInfo requestInfo = new ImMsgInfo(ImTrace.createFullTrackFrom("DxBaseReception"));
        requestInfo.setExtra(extraInfo);

        if (action != null) {
            // Caches requestInfo, which carries the reply extra, in the reply control under the
            // quoted message's id.
            if (action.getReplyControl() != null)
                action.getReplyControl().addToImMsgCache(imMessage.getId(), requestInfo);

            String oringinMsgContent = "";
            // For AtmMessageElement messages, the content is swapped for the title only while
            // replyMessage builds the quote and is restored afterwards, so the stored message
            // keeps its real content. Other element types are quoted unchanged.
            if (imMessage.getMessageElement() instanceof AtmMessageElement) {
                oringinMsgContent = imMessage.getMessageElement().content();
                ((AtmMessageElement) imMessage.getMessageElement()).setContent(title);
            }

            // 设置hint
            if (!TextUtils.isEmpty(placeholder)) {
                action.setHint(false, placeholder);
            }

            action.replyMessage(imMessage, presenterChat.getSelfAliId(), false);

            // 重置回content
            if (imMessage.getMessageElement() instanceof AtmMessageElement) {
                ((AtmMessageElement) imMessage.getMessageElement()).setContent(oringinMsgContent);
            }


            if (isAppend(action, imMessage, eventData)) {
                // 追加，不要去判断是否为空，直接追加
                action.setTextToInputText(text, 2);
            } else {
                action.setTextToInputText(text, 0);
            }

            EditText editText = action.getDefaultEditText();

            // The number input type applies only to the focus, keyboard and cursor steps below.
            // The previous type is put back at the end.
            int oldType = editText.getInputType();
            if (numberInput) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager)eventData.dxContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.showSoftInput(editText, 0);
            }

            // 将光标放置到输入框的末尾
            editText.setSelection(editText.getText().length());

            editText.setInputType(oldType);
        }

        // Logged for every tap, including when action is null and nothing was placed in the input
        // box.
        TrackMap trackMap = new TrackMap("content", text).addMap("messageId", imMessage.getId());
        ImUtils.monitorUT("ImDxReceptionSendV836", trackMap);
    }
}
