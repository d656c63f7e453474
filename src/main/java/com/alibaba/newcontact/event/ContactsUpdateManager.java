/*
 * Keeps one listener set per signed-in account and fans each contact-change map out to every
 * listener in that set. The three notify methods differ only in which callback they invoke, and
 * each one runs on the caller's thread.
 */
package com.alibaba.newcontact.event;

import com.alibaba.newcontact.NewContactManager;
import com.alibaba.newcontact.db.dao.NContact;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The contact-change listeners of one account (by self ali id), and their notification: every
 * change goes to onContactsUpdated, friend and black-list changes also to their own callbacks.
 */
public class ContactsUpdateManager {

    private static final Map<String, ContactsUpdateManager> sInstances = new ConcurrentHashMap<>();

    /**
     * Copy-on-write means notify loops run over a snapshot, so a listener may add or remove
     * listeners while being notified. Adding the same listener twice keeps one entry.
     */
    private final Set<NewContactManager.ContactsUpdateListener> mListeners = new CopyOnWriteArraySet<>();

    public static ContactsUpdateManager getInstance(String selfAliId) {
        // String.valueOf keeps a null id from reaching ConcurrentHashMap, which rejects null keys.
        // computeIfAbsent makes concurrent callers get the same instance.
        return sInstances.computeIfAbsent(String.valueOf(selfAliId), id -> new ContactsUpdateManager());
    }

    public Set<NewContactManager.ContactsUpdateListener> getUpdateListeners() {
        // Returns the live set, not a copy: changing it changes who is notified.
        return mListeners;
    }

    public void addContactsUpdateListener(NewContactManager.ContactsUpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeContactsUpdateListener(NewContactManager.ContactsUpdateListener listener) {
        mListeners.remove(listener);
    }

    public void notifyListener(Map<String, NContact> updateMap) {
        // An exception thrown by a listener ends the loop, so the listeners after it are not
        // called.
        for (NewContactManager.ContactsUpdateListener listener : mListeners) {
            listener.onContactsUpdated(updateMap);
        }
    }

    public void notifyFriendsRelationListener(Map<String, NContact> updateMap) {
        for (NewContactManager.ContactsUpdateListener listener : mListeners) {
            listener.onFriendsStateChange(updateMap);
        }
    }

    public void notifyBlackListener(Map<String, NContact> updateMap) {
        for (NewContactManager.ContactsUpdateListener listener : mListeners) {
            listener.onBlackStateChange(updateMap);
        }
    }
}
