/*
 * Card event that turns the button's "images" array of addresses into gallery files and opens the
 * gallery browser at one of them.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.content.Context;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

/**
 * Shows the card's pictures ("images") in the gallery, from the one tapped ("index").
 */
public class DxPreviewImagesEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        JSONObject params = DxEventParams.of(eventData);
        JSONArray images = params != null ? params.getJSONArray("images") : null;
        // Non-empty images mean the params, and so the event, exist, which keeps the view and
        // index reads below from null access.
        if (images == null || images.isEmpty() || eventData.view == null) {
            return;
        }
        ArrayList<CacheFile> files = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            CacheFile file = new CacheFile();
            // Each entry is read as a string and becomes the file's uri.
            file.setUri(images.getString(i));
            files.add(file);
        }
        // The index is clamped into the list. With three images, 5 becomes 2 and -1 becomes 0, and
        // a missing index reads as 0.
        int index = Math.max(0, Math.min(params.getIntValue("index"), files.size() - 1));
        Context context = action != null ? action.getContext() : eventData.view.getContext();
        ImageRouteInterface.getInstance().startGalleryBrowserExtFromContext(context, files, index, false);
    }
}
