package com.alibaba.openatm.openim.monitor;

import android.alibaba.track.base.model.TrackMap;

import com.alibaba.dingpaas.base.DPSUtListener;
import com.alibaba.openatm.util.ImUtils;

import java.util.Map;

/**
 * Hands the IM engine's tracking events to the app's monitor, under the engine's event name.
 */
public class DefaultDPSUtListener implements DPSUtListener {

    @Override
    public void onEvent(String event, Map<String, String> params) {
        ImUtils.monitorUT(event, params == null ? null : new TrackMap(params));
    }
}
