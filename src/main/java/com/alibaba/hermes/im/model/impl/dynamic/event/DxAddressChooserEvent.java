/*
 * Intercepts the address-choice button of a reception card. It checks that the first event payload
 * is a JSON object with actionParams and that an input action exists, and then does nothing more
 * than show a toast in debug builds; no address is sent or stored.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImLog;

import unnamed.AccioDPLToast;

public class DxAddressChooserEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {
    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData, PresenterChat presenterChat) {
        // 解析actionParams，取出qaType对应的值
        Object[] datas = eventData.data;
        // Empty data, a non-JSON first element or missing actionParams all end the event silently.
        if (datas == null || datas.length == 0) {
            return;
        }

        Object data = datas[0];

        if (!(data instanceof JSONObject)) {
            return;
        }

        JSONObject jsonObject = (JSONObject) data;
        JSONObject actionParams = jsonObject.getJSONObject("actionParams");
        if (actionParams == null) {
            return;
        }

        actionParams.getString("qaType");

        // Without an input action nothing further happens, not even the debug toast.
        if (action == null) {
            return;
        }
        // debug 包下提示拦截了地址选择回调
        if (ImLog.debug()) {
            AccioDPLToast.showText(SourcingBase.getInstance().getApplicationContext(), "debug拦截地址卡片选择地址的回调");
        }
    }
}
