/*
 * Turns an option tap on a card into a single-select update done entirely on the client. The
 * tapped id comes from actionParams.id in the first event payload. The attached wrapper's JSON
 * data is parsed, and every option that has both a checked key and an id key is marked checked
 * only when its id matches. The edited JSON is then written back to the wrapper, the card view is
 * rendered again from it, and the view and card are stored in the caches keyed by the message
 * cache id.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.card.CardParseManager;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImAbUtils;

public class DxCheckOptionEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    /**
     * Returns null when actionParams is missing or has no id, which makes onSend stop.
     */
    private String getIdFromData(@NonNull JSONObject jsonObject) {
        if(jsonObject.getJSONObject("actionParams")==null){
            return null;
        }
        return jsonObject.getJSONObject("actionParams").getString("id");
    }

    /**
     * Nothing changes unless both the wrapper and the card view are attached. Once they are, the
     * wrapper data is replaced first, so it holds the edit even if no engine or rendered view
     * follows.
     */
    private void refreshDxCard(String data,String cacheId, Context context) {
        if (getWrapper() == null || getFreeBlockCardView() == null) {
            return;
        }

        getWrapper().data = data;
        PresenterBusinessCard presenterBusinessCard = PresenterBusinessCard.getInstance();
        FreeBlockEngine freeBlockEngine = PresenterBusinessCard.getInstance().getFreeBlockEngine(context);
        if (freeBlockEngine!=null) {
            FreeBlockView freeBlockView = getFreeBlockCardView().setTemplate(freeBlockEngine,getWrapper());
            if (freeBlockView != null) {
                presenterBusinessCard.addFbBizCardViewCache(cacheId,freeBlockView);
                if (getWrapper().bizCard != null) {
                    // The bizCard copy is parsed from the same string, so the cached card matches
                    // what was rendered. The refactor switch decides which cache layer stores it.
                    getWrapper().bizCard.data = JSON.parseObject(getWrapper().data);
                    if (ImAbUtils.cardRefactorEnable()) {
                        CardParseManager.getInstance().save(cacheId, getWrapper().bizCard);
                    } else {
                        presenterBusinessCard.saveFbBizCard(getWrapper().bizCard, cacheId);
                    }
                }
            }
        }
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

        String id = getIdFromData((JSONObject)data);
        if (id==null){
            return;
        }

        FbCardWrapper fbCardWrapper = getWrapper();
        if (fbCardWrapper == null || TextUtils.isEmpty(fbCardWrapper.data)) {
            return;
        }

        JSONObject cardData = JSON.parseObject(fbCardWrapper.data);
        if (cardData == null) {
            return;
        }
        if (!cardData.containsKey("options") || !(cardData.get("options") instanceof JSONArray) ) {
            return;
        }

        JSONArray array = cardData.getJSONArray("options");

        // Example: tapping id b over options a (checked), b and c sets a and c to false and b to
        // true. Options lacking a checked or id key are left alone, and if no id matches, every
        // keyed option ends up unchecked.
        for (Object option : array) {
            if (!(option instanceof JSONObject)){
                continue;
            }
            JSONObject jsonObj = (JSONObject) option;
            if(!jsonObj.containsKey("checked") || !jsonObj.containsKey("id"))
                continue;
            if(TextUtils.equals(id, jsonObj.getString("id"))){
                jsonObj.put("checked",true);
            }else{
                jsonObj.put("checked",false);
            }
        }

        // The card is only rendered again when there is a message to supply the cache key and an
        // action to supply the context.
        if (imMessage != null && action!=null){
            refreshDxCard(JSON.toJSONString(cardData),imMessage.getCacheId(),action.getContext());
        }

    }

}
