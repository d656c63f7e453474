package com.alibaba.im.common.contact;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.contact.model.ContactRequestId;
import com.alibaba.newcontact.NewContactManager;
import com.alibaba.newcontact.db.dao.NBlack;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.newcontact.event.ContactsUpdateManager;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.factory.WxImUserFactory;
import com.alibaba.openatm.openim.model.WxImContact;

/**
 * Contacts of one account's IM engine, read from the account's contact store (NewContactManager).
 */
public class ImContactService {

    private final ImEngine mImEngine;
    private final Map<ImCallback<Map<String, NContact>>, NewContactManager.ContactsUpdateListener> mContactListeners =
            new ConcurrentHashMap<>();

    public ImContactService(ImEngine imEngine) {
        mImEngine = imEngine;
    }

    /** The stored contact of that ali id as a user; null when the account has none. */
    @Nullable
    public ImUser getUser(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        return WxImUserFactory.createContact(NewContactManager.getInstance(mImEngine.getAliId()).getContact(aliId));
    }

    /** Tells the listener the account's contacts that changed, keyed by ali id (the conversation list). */
    public void addContactListener(ImCallback<Map<String, NContact>> listener) {
        if (listener == null) {
            return;
        }
        NewContactManager.ContactsUpdateListener wrapper = listener::onSuccess;
        NewContactManager.ContactsUpdateListener old = mContactListeners.putIfAbsent(listener, wrapper);
        if (old == null) {
            ContactsUpdateManager.getInstance(mImEngine.getAliId()).addContactsUpdateListener(wrapper);
        }
    }

    public void removeContactListener(ImCallback<Map<String, NContact>> listener) {
        NewContactManager.ContactsUpdateListener wrapper = listener == null ? null : mContactListeners.remove(listener);
        if (wrapper != null) {
            ContactsUpdateManager.getInstance(mImEngine.getAliId()).removeContactsUpdateListener(wrapper);
        }
    }

    /**
     * Asks the server for the user's profile (with the chat's token, if any), stores it, then
     * hands the stored user over; an error when the request fails.
     */
    public void requestUserProfile(String aliId, @Nullable ApiTokenParam param, ImCallback<List<ImUser>> callback) {
        if (TextUtils.isEmpty(aliId)) {
            callback.onError(new IllegalArgumentException("no aliId"), "empty_aliId");
            return;
        }
        String chatToken = param != null ? param.getChatToken() : null;
        TrackFrom trackFrom = param != null ? param.getTrackFrom() : null;
        NewContactManager.getInstance(mImEngine.getAliId()).requestContact(
                Collections.singletonList(new ContactRequestId(aliId, chatToken)), null, success -> {
                    ImUser user = getUser(aliId);
                    if (Boolean.TRUE.equals(success) && user != null) {
                        callback.onSuccess(Collections.singletonList(user));
                    } else {
                        callback.onError(new IllegalStateException("profile request failed"), "request_failed");
                    }
                }, trackFrom);
    }

    /**
     * Asks the server for the profiles of these contacts and stores them (the contact list hears
     * the change); busId and onResult may be null.
     */
    public void requestUserProfile(List<ContactRequestId> ids, @Nullable String busId, @Nullable AFunc1<Boolean> onResult, TrackFrom trackFrom) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        NewContactManager.getInstance(mImEngine.getAliId()).requestContact(ids, busId, onResult, trackFrom);
    }

    /** The signed-in user himself: his stored contact, else a user with his ali id. */
    public ImUser getSelfUser() {
        String selfAliId = mImEngine.getAliId();
        ImUser self = getUser(selfAliId);
        return self != null ? self : new WxImContact(selfAliId, null, null);
    }
    /** Answers a value or the error that kept it. */
    public interface ResultCallback<T> {
        void onResult(@Nullable T result, @Nullable Throwable error);
    }

    /** The target user: the stored one at once, else his profile asked from the server. */
    public void getTargetUser(String aliId, @Nullable ApiTokenParam param, ResultCallback<ImUser> callback) {
        ImUser user = getUser(aliId);
        if (user != null) {
            callback.onResult(user, null);
            return;
        }
        requestUserProfile(aliId, param, new ImCallback<List<ImUser>>() {
            @Override
            public void onSuccess(List<ImUser> result) {
                callback.onResult(result != null && !result.isEmpty() ? result.get(0) : null, null);
            }

            @Override
            public void onError(Throwable throwable, String errorMsg) {
                callback.onResult(null, throwable);
            }
        });
    }

    /** Whether the account has blocked that user (his entry of the account's block list). */
    public boolean isBlock(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return false;
        }
        NBlack black = NewContactManager.getInstance(mImEngine.getAliId()).getDatabaseManager().getBlackMap().get(aliId);
        return black != null && "true".equals(black.getIsBlack());
    }

    public void isBlock(String aliId, ResultCallback<Boolean> callback) {
        callback.onResult(isBlock(aliId), null);
    }

    /** Takes the user off the account's block list. */
    public void unblockUser(String aliId, ImCallback<Boolean> callback) {
        if (TextUtils.isEmpty(aliId)) {
            callback.onError(new IllegalArgumentException("no aliId"), "empty_aliId");
            return;
        }
        NBlack black = new NBlack();
        black.setAliId(aliId);
        black.setIsBlack("false");
        NewContactManager.getInstance(mImEngine.getAliId()).getDatabaseManager().updateBlackList(Collections.singletonList(black));
        callback.onSuccess(true);
    }

    private final java.util.Set<com.alibaba.openatm.callback.ImUserStateChangedListener> mUserStateListeners =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Registers for partners' state changes of this account. */
    public void addUserStateChangedListener(com.alibaba.openatm.callback.ImUserStateChangedListener listener) {
        if (listener != null) {
            mUserStateListeners.add(listener);
        }
    }

    public void removeUserStateChangedListener(com.alibaba.openatm.callback.ImUserStateChangedListener listener) {
        mUserStateListeners.remove(listener);
    }
}
