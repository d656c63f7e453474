/*
 * Runs the queue of pending card fetches for one ali id, one message at a time, on the handler it
 * is given. startNewList loads rows through the listener, and parseModelsOneByOne takes the head,
 * deserializes its FetchCardParams and asks PresenterBusinessCard to fetch the card. On success
 * the card is written into the message and the row is deleted; on failure the row's count is
 * raised, or the row is deleted once the configured maximum is reached. Every outcome except a
 * throttled failure schedules the next message after an interval. When the list empties the table
 * is read again, so a run ends only when no rows remain or a throttled failure calls complete.
 */
package com.alibaba.im.common.message.search.parse;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.im.common.message.search.ImSearchConfigs;
import com.alibaba.im.common.message.search.ImSearchTracks;
import com.alibaba.im.common.message.search.model.ParseModel;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FetchCardParams;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.openatm.util.ImNetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The inherited list holds the current batch of models, consumed from the front.
 */
public class IMSearchParseWorker extends ArrayList<ParseModel> {
    private static final String TAG = "ParseMessageList";
    private final String mSelfAliId;
    private final IMParseWorkerListener mParseListener;
    /**
     * Replaced through reset after the manager has recreated its thread.
     */
    private Handler mParseHandler;

    public IMSearchParseWorker(@NonNull String selfAliId,
                               @NonNull Handler parseHandler,
                               @NonNull IMParseWorkerListener parseListener) {
        mSelfAliId = selfAliId;
        mParseHandler = parseHandler;
        mParseListener = parseListener;
    }

    /**
     * A throttled failure ends the whole run without scheduling the next message. For other
     * failures the count is checked before it is raised: with a maximum of 3, a row is retried
     * after failing at counts 0, 1 and 2, and deleted when it fails at count 3.
     */
    private void notifyParseFailed(ParseModel model, String failMsg) {
        if ("限流".equals(failMsg)) {
            mParseListener.complete();

            ImSearchTracks.trackParseMessageFail(mSelfAliId, model.messageId, failMsg, true);
        } else {
            if (model.count < ImSearchConfigs.getParseMaxCount()) {
                mParseListener.updateMessagesCountToDB(Collections.singletonList(model));
                ImSearchTracks.trackParseMessageFail(mSelfAliId, model.messageId, failMsg, false);
            } else {
                mParseListener.deleteMessagesFromDB(Collections.singletonList(model.clientId));
                ImSearchTracks.trackParseMessageFailDeleteFinally(mSelfAliId, model.messageId, failMsg);
            }

            parseNextMessage();
        }
    }

    /**
     * The card type comes from the deserialized params, not from the row; the next message is
     * scheduled after the success.
     */
    private void notifyParseSuccess(ParseModel model, FetchCardParams params, @NonNull FbBizCard card) {
        if (model != null && params != null) {
            mParseListener.updateLocalMessageBizInfo(model.conversationId, model.clientId,
                    params.getCard().getCardType(), card);

            mParseListener.deleteMessagesFromDB(Collections.singletonList(model.clientId));
        }

        parseNextMessage();
        ImSearchTracks.trackParseMessageSuccess(mSelfAliId, model.messageId, model.count);
    }

    /**
     * Posts onto the handler with the configured gap instead of calling the next step directly.
     */
    private void parseNextMessage() {
        mParseHandler.postDelayed(this::parseModelsOneByOne, ImSearchConfigs.getParseNextInterval());
    }

    /**
     * A params JSON failure is treated like any other failure, so it uses up a retry.
     */
    @VisibleForTesting
    public void parseMessage(final ParseModel model) {
        FetchCardParams params = null;
        try {
            String paramStr = model.paramStr;
            params = JSON.parseObject(paramStr, FetchCardParams.class, Feature.SupportNonPublicField);
        } catch (Exception e) {
            notifyParseFailed(model, "FetchCardParamsJsonFailed");
            return;
        }

        final FetchCardParams finalParams = params;
        PresenterBusinessCard.getInstance().parseCardForSearch(mSelfAliId, finalParams, new ParseCardForSearchCallback() {
            @Override
            public void onSuccess(@Nullable FbBizCard fbBizCard) {
                if (fbBizCard == null) {
                    notifyParseFailed(model, "FbBizCard Null");
                    return;
                }

                notifyParseSuccess(model, finalParams, fbBizCard);
            }

            @Override
            public void onError(String s, String s1) {
                notifyParseFailed(model, s1);
            }
        });
    }

    /**
     * Without a network the head stays in the queue and the check repeats every 10 seconds. An
     * empty list triggers a fresh read from the DB instead of ending the run.
     */
    @VisibleForTesting
    public void parseModelsOneByOne() {
        if (size() > 0) {
            if (!ImNetworkUtil.isNetworkConnected()) {
                mParseHandler.postDelayed(this::parseModelsOneByOne, 10000);
                return;
            }
            ParseModel model = remove(0);
            parseMessage(model);
        } else {
            startNewList();
        }
    }

    public void reset(@NonNull Handler handler) {
        mParseHandler = handler;
    }

    /**
     * An empty table ends the run through complete. Otherwise the list is replaced by the rows
     * read, so rows that failed earlier in the run come back with their stored counts.
     */
    public void startNewList() {
        List<ParseModel> models = mParseListener.getMessagesFromDB();
        int size = models.size();
        if (size < 1) {
            mParseListener.complete();
            return;
        }
        clear();
        addAll(models);
        parseModelsOneByOne();
        ImSearchTracks.trackParseMessageStart(mSelfAliId, size);
    }

    /**
     * Implemented by the manager; every DB and message write goes through it.
     */
    public interface IMParseWorkerListener {
        void complete();

        void deleteMessagesFromDB(List<String> needDeleteClientIds);

        List<ParseModel> getMessagesFromDB();

        void updateLocalMessageBizInfo(String cId, String clientId, String cardType, FbBizCard fbBizCard);

        void updateMessagesCountToDB(List<ParseModel> models);
    }
}
