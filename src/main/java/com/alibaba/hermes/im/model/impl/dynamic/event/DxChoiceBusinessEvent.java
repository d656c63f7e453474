/*
 * Reception handler for choice buttons. It builds the reply text from the tapped option and uses
 * actionParams.singleChoice to decide whether that text replaces the input box or is appended to
 * it. The base class then fills the input box.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import java.util.ArrayList;
import java.util.List;

import unnamed.ToastHelper;

public class DxChoiceBusinessEvent extends DxBaseReceptionEvent {

    /**
     * Appends unless singleChoice is true, so a missing or null singleChoice counts as multiple
     * choice and appends. The base default of false applies only when data is empty or its first
     * element is not a JSON object.
     */
    @Override
    public boolean isAppend(@Nullable IInputPluginView.OnChildInputViewAction action, ImMessage imMessage, FbEventData eventData) {

        // 非单选时追加
        Object[] datas = eventData.data;
        if(datas != null && datas.length > 0) {
            Boolean isMultiFlag = false;
            Object data =eventData.data[0];
            if (data instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) data;
                if (jsonObject.getJSONObject("actionParams") != null) {
                    isMultiFlag =jsonObject.getJSONObject("actionParams").getBoolean("singleChoice");
                }
                return  !(isMultiFlag != null ? isMultiFlag : false);
            }
        }
        return super.isAppend(action, imMessage, eventData);
    }

    @Override
    public String buildSendContent(@Nullable IInputPluginView.OnChildInputViewAction action, ImMessage imMessage, FbEventData eventData) {
        List<String> valueList = new ArrayList<>();
        boolean append = isAppend(action, imMessage, eventData);
        Object[] datas = eventData.data;
        // The tapped option is read from the second data element, separately from the actionParams
        // in the first element.
        Object data = datas[1];
        if (data instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) data;
            // An option flagged isOther adds no text of its own. In append mode an empty string is
            // returned; otherwise the current input text is returned, so replacing leaves the box
            // as it was.
            if (jsonObject.getBooleanValue("isOther")) {
                if(append) return "";
                if(action != null){
                    return action.getDefaultEditText().getText().toString();
                }
            }
            valueList.add(jsonObject.getString("text"));
        }

        if (valueList.isEmpty()) {
            ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), "must choose something");
            return null;
        }

        // Each value gets a leading comma and space, and that leading separator is removed unless
        // the text is appended to non-empty input. For example, choosing Red in append mode while
        // the box holds Blue yields ", Red", but with an empty box it yields just "Red".
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : valueList) {
            stringBuilder.append(", ").append(value);
        }

        boolean isEditTextEmpty = true;
        if (action != null) {
            isEditTextEmpty = action.getDefaultEditText().getText().length() == 0;
        }

        if (stringBuilder.length() > 1 && (!append || isEditTextEmpty)) {
            stringBuilder.delete(0, 2);
        }

        return stringBuilder.toString();
    }
}
