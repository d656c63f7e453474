/*
 * Card event that opens the device's calendar insert screen, filled in from the button's
 * parameters. It reports a metric when no app can take the request.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.alibaba.track.base.model.TrackMap;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import com.alibaba.openatm.util.ImUtils;

/**
 * Adds the card's event ("title", "startTime" and "endTime" in epoch ms) to the user's calendar.
 */
public class DxSubscribeCalendarEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        JSONObject params = DxEventParams.of(eventData);
        // Params exist only when the event does, so this view check cannot hit a null event.
        if (params == null || eventData.view == null) {
            return;
        }
        // Missing times read as 0 through getLongValue, and a missing title is passed as null.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, params.getString("title"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, params.getLongValue("startTime"))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, params.getLongValue("endTime"));
        Context context = action != null ? action.getContext() : eventData.view.getContext();
        try {
            // ACTION_INSERT opens the calendar app's editor, where the user still confirms the
            // event.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This is thrown when no installed app handles calendar inserts, and only its message
            // is reported.
            ImUtils.monitorUT("ImDxSubscribeCalendarFailed", new TrackMap("error", e.getMessage()));
        }
    }
}
