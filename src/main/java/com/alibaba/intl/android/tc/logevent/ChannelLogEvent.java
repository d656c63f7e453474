/*
 * On its first call in a process, adds the install's channel to the global parameters of every
 * later business track and sends one monitor event holding both the channel and the meta channel.
 */
package com.alibaba.intl.android.tc.logevent;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Puts the install's channel into the tracking's global parameters and logs it once per process.
 */
public class ChannelLogEvent {

    /**
     * Read and written only inside the synchronized init; it is set before the work, so a call
     * that fails is not repeated in the same process.
     */
    private static boolean sLogged;

    public static synchronized void init() {
        if (sLogged) {
            return;
        }
        sLogged = true;
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        String channel = runtimeContext.getChannel();
        // An empty channel is not set as a global parameter, but the event below still records it.
        if (!TextUtils.isEmpty(channel)) {
            BusinessTrackInterface.getInstance().putGlobalParam("channel", channel);
        }
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("channel", channel);
        trackMap.addMap("metaChannel", runtimeContext.getMetaChannel());
        MonitorTrackInterface.getInstance().sendCustomEvent("ChannelLogEvent", trackMap);
    }
}
