/*
 * Keeps per-conversation language pairs for translating outgoing messages and tells registered
 * listeners when input translation is toggled or its languages change. Config rows are kept in a
 * local SQLite table keyed by the self account id joined to the conversation id, and both database
 * calls run in background jobs through the static synchronized methods of DbOperation. Each state
 * change sets a local flag or row, notifies listeners on the caller's thread, and then pushes to
 * the server asynchronously through BizTranslation. The public constructor starts the table
 * registration in the background, and nothing in this class waits for it to finish.
 */
package com.alibaba.hermes.im.control.translate.impl;

import android.alibaba.support.func.AFunc1;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.cache.annotation._DB_PERSONAL;
import android.nirvana.core.cache.annotation._DB_TABLE;
import android.nirvana.core.cache.core.db.ApiTableClazzDeclare;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.TranslateManager;
import com.alibaba.hermes.im.control.translate.model.LanguageModel;
import com.alibaba.hermes.im.control.translate.model.LanguageModelHelper;
import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;

import java.util.ArrayList;

import unnamed.EventRegistry;

public class InputTranslateManagerImpl implements TranslateManager.InputTranslateManager {
    /**
     * Listeners are called in the order they were added; duplicates are not filtered, so a
     * listener added twice is called twice.
     */
    private ArrayList<TranslateManager.InputStateChangeListener> mInputStateChangeListeners;
    private String mSelfAliId;

    private InputTranslateManagerImpl() {}

    /** Registers the input config table declaration in the background. */
    private void asyncInitDB() {
        TaskFactory.forJob(() -> {
                    DbOperation dbOperation = new DbOperation();
                    EventRegistry.getInstance().register(dbOperation);
                    return null;
                })
                .execute();
    }

    @Override
    public void addInputStateChangeListener(TranslateManager.InputStateChangeListener listener) {
        mInputStateChangeListeners.add(listener);
    }

    @Override
    public void getInputTranslationConfig(
            String conversationId, String peerAliId, AFunc1<Pair<LanguageModel, LanguageModel>> askListener) {
        // The lookup runs off the caller's thread. askListener gets null when there is no row,
        // when either stored language is empty, or when the query fails. peerAliId is passed along
        // but is not part of the key.
        TaskFactory.forJob(() -> DbOperation.getInputTranslationConfig(mSelfAliId, conversationId, peerAliId))
                .onSuccess(LanguageModelPair -> {
                    if (askListener != null) {
                        askListener.call(LanguageModelPair);
                    }
                })
                .execute();
    }

    @Override
    public void onInputTranslateAutoOpen(String srcLang, String dstLang) {
        TranslateUtil.setInputTranslateOpen(mSelfAliId, true);
        if (mInputStateChangeListeners != null) {
            for (TranslateManager.InputStateChangeListener listener : mInputStateChangeListeners) {
                listener.onInputTranslateAutoOpen(srcLang, dstLang);
            }
        }
        TaskFactory.forJob(
                        () -> BizTranslation.getInstance().setSendMsgTranslateSwitchConfig(mSelfAliId, true))
                .fireAsync();
    }

    @Override
    public void onInputTranslateManualToggle(boolean isOpen) {
        // The manual toggle follows the same order as auto-open, but it stores and syncs the given
        // isOpen instead of always true.
        TranslateUtil.setInputTranslateOpen(mSelfAliId, isOpen);
        if (mInputStateChangeListeners != null) {
            for (TranslateManager.InputStateChangeListener listener : mInputStateChangeListeners) {
                listener.onInputTranslateManualToggle(isOpen);
            }
        }
        TaskFactory.forJob(() ->
                        BizTranslation.getInstance().setSendMsgTranslateSwitchConfig(mSelfAliId, isOpen))
                .fireAsync();
    }

    @Override
    public void removeInputStateChangeListener(TranslateManager.InputStateChangeListener listener) {
        mInputStateChangeListeners.remove(listener);
    }

    @Override
    public void setInputTranslationConfig(
            String conversationId, String peerAliId, String srcLang, String dstLang, boolean syncRemote) {
        // Both codes must be non-empty; otherwise nothing is notified, stored or synced.
        if (!TextUtils.isEmpty(srcLang) && !TextUtils.isEmpty(dstLang)) {
            // 切换输入翻译语言
            if (mInputStateChangeListeners != null) {
                for (TranslateManager.InputStateChangeListener listener : mInputStateChangeListeners) {
                    listener.onLanguageSelectChangedListener(srcLang, dstLang);
                }
            }
            // Listeners have already heard of the change; the local row is written first in the
            // background job, and the server call follows only when syncRemote is set.
            TaskFactory.forJob(() -> {
                        DbOperation.setInputTranslationConfig(mSelfAliId, conversationId, peerAliId, srcLang, dstLang);
                        if (syncRemote) {
                            BizTranslation.getInstance().setSendMsgLanguageTranslateTarget(mSelfAliId, conversationId, srcLang, dstLang);
                        }
                        return null;
                    })
                    .fireAsync();
        }
    }

    /**
     * The listener list is created here, before any add or remove call, and the table declaration
     * is registered asynchronously.
     */
    public InputTranslateManagerImpl(String mSelfAliId) {
        this.mSelfAliId = mSelfAliId;
        mInputStateChangeListeners = new ArrayList<>();
        asyncInitDB();
    }

    /**
     * Static access to the input_config table together with its schema declaration. The methods
     * are synchronized on the class, so reads and writes from every manager instance run one at a
     * time.
     */
    public static class DbOperation implements ApiTableClazzDeclare {
        static final String _DB_NAME = "input_config";
        /**
         * Looks up rows by the composite key; the limit means the loop below sees at most one row.
         */
        private static final String SQL =
                "SELECT * FROM " + _DB_NAME + " WHERE " + DbConstants.CONVERSATION_ID + "=? limit 0,1";

        private static synchronized Pair<LanguageModel, LanguageModel> getInputTranslationConfig(
                String mSelfAliId, String conversationId, String peerAliId) {
            Cursor cursor = null;
            try {
                // The key is a plain concatenation: for example, self id "a1" and conversation
                // "c9" give "a1c9", which is the same key the write path stores.
                String[] selectionArgs = new String[] {mSelfAliId + conversationId};
                cursor = SQLiteOpenManager.getInstance().rawQuery(SQL, selectionArgs);
                Pair<LanguageModel, LanguageModel> value = null;
                while (cursor.moveToNext()) {
                    String configFrom =
                            cursor.getString(cursor.getColumnIndex(DbConstants.CONFIG_FROM));
                    String configTo =
                            cursor.getString(cursor.getColumnIndex(DbConstants.CONFIG_TO));
                    // A row with either side empty counts as no config and yields null.
                    if (TextUtils.isEmpty(configFrom) || TextUtils.isEmpty(configTo)) {
                        return value;
                    }

                    Application application =
                            SourcingBase.getInstance().getApplicationContext();
                    // Both codes become LanguageModel objects built with the application context,
                    // and the first row found is returned right away.
                    value =
                            new Pair<>(
                                    LanguageModelHelper.newLanguageModel(application, configFrom),
                                    LanguageModelHelper.newLanguageModel(application, configTo));
                    return value;
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed on every path, including the early returns and the
                // swallowed exceptions, which also end in null.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        private static synchronized void setInputTranslationConfig(
                String mSelfAliId, String conversationId, String peerAliId, String srcLang, String dstLang) {
            String[] selectionArgs;
            String configKey = mSelfAliId + conversationId;
            ContentValues values = new ContentValues();
            values.put(DbConstants.CONVERSATION_ID, configKey);
            values.put(DbConstants.CONFIG_FROM, srcLang);
            values.put(DbConstants.CONFIG_TO, dstLang);

            selectionArgs = new String[] {configKey};
            // The values and the where clause use the same composite key as the read query, so a
            // later lookup for this conversation finds these languages.
            SQLiteOpenManager.getInstance().insertOrUpdate(_DB_NAME, values, DbConstants.CONVERSATION_ID + "=?", selectionArgs);
        }

        @Override
        public ArrayList<Class<?>> getTableClazzDeclare() {
            ArrayList<Class<?>> ret = new ArrayList<>(2);
            ret.add(DbConstants.class);
            return ret;
        }
    }

    @_DB_PERSONAL(isPersonal = false)
    @_DB_TABLE(name = DbOperation._DB_NAME)
    public interface DbConstants {
        String CONVERSATION_ID = "conv_id";
        String CONFIG_FROM = "config_from";
        String CONFIG_TO = "config_to";
    }
}
