/*
 * Declares, through ApiTableClazzDeclare, the column classes of the IM database tables. initTable
 * registers the shared instance with EventRegistry the first time it is called.
 */
package com.alibaba.hermes.im.sdk.biz;

import android.nirvana.core.cache.core.db.ApiTableClazzDeclare;

import com.alibaba.hermes.im.ImDatabaseConstants;

import java.util.ArrayList;

import unnamed.EventRegistry;

public class HermesDBTableCache implements ApiTableClazzDeclare {

    private static HermesDBTableCache sInstance;
    private boolean mHasInitTable = false;

    private HermesDBTableCache() {}

    public static HermesDBTableCache getInstance() {
        // Created lazily on the first call, with no locking.
        if (sInstance == null) {
            sInstance = new HermesDBTableCache();
        }
        return sInstance;
    }

    @Override
    public ArrayList<Class<?>> getTableClazzDeclare() {
        // A new list is built on every call, in a fixed order of ten table classes.
        ArrayList<Class<?>> clazzes = new ArrayList<>();
        clazzes.add(ImDatabaseConstants.BusinessCardColumns.class);
        clazzes.add(ImDatabaseConstants.TranslationColumns.class);
        clazzes.add(ImDatabaseConstants.ChatFlagColumns.class);
        clazzes.add(ImDatabaseConstants.ChatObjectHistory.class);
        clazzes.add(ImDatabaseConstants.ConversationRelationColumns.class);
        clazzes.add(ImDatabaseConstants.CompressVideoColumns.class);
        clazzes.add(ImDatabaseConstants.ConsumerRightsColumns.class);
        clazzes.add(ImDatabaseConstants.SearchMessageToBeParsedColumns.class);
        clazzes.add(ImDatabaseConstants.TableFileUploaded.class);
        clazzes.add(ImDatabaseConstants.WaitForCompensationConvColumns.class);
        return clazzes;
    }

    public void initTable() {
        // The flag makes repeated initTable calls register this instance only once.
        if (!mHasInitTable) {
            EventRegistry.getInstance().register(this);
            mHasInitTable = true;
        }
    }
}
