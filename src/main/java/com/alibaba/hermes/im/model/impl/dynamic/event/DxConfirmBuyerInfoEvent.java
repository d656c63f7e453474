/*
 * Handles the confirm-buyer-info button by checking the event payload and the attached card's
 * data. It requires actionParams.blockType in the first payload element and an options array in
 * the wrapper's JSON, then scans those options for the first one whose checked value is true.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

public class DxConfirmBuyerInfoEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    /**
     * Returns null when actionParams is missing or has no blockType, and onSend stops on null.
     */
    private String getBlockTypeFromData(@NonNull JSONObject jsonObject) {
        if(jsonObject.getJSONObject("actionParams")==null){
            return null;
        }
        return jsonObject.getJSONObject("actionParams").getString("blockType");
    }

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData, PresenterChat presenterChat) {
        Object[] datas = eventData.data;
        if (datas == null || datas.length == 0) {
            return;
        }

        Object data = datas[0];

        if (!(data instanceof JSONObject)) {
            return;
        }

        String type = getBlockTypeFromData((JSONObject)data);
        if (type==null){
            return;
        }

        FbCardWrapper fbCardWrapper = getWrapper();
        if (fbCardWrapper == null || TextUtils.isEmpty(fbCardWrapper.data)) {
            return;
        }

        // The card data is parsed fresh from the wrapper and never written back, so this handler
        // leaves the card and its caches unchanged.
        JSONObject cardData = JSON.parseObject(fbCardWrapper.data);
        if (cardData == null) {
            return;
        }
        if (!cardData.containsKey("options") || !(cardData.get("options") instanceof JSONArray) ) {
            return;
        }

        JSONArray array = cardData.getJSONArray("options");

        // 找到第一个选中的选项
        for (Object option : array) {
            if (!(option instanceof JSONObject)){
                continue;
            }
            JSONObject jsonObj = (JSONObject) option;
            // Options missing either key are skipped, and the loop returns at the first checked
            // option, so later options are never examined.
            if(!jsonObj.containsKey("checked") || !jsonObj.containsKey("id"))
                continue;
            if(jsonObj.getBoolean("checked")){
                jsonObj.getString("id");
                return;
            }
        }

    }
}
