/*
 * Wraps two auto-follow requests for a conversation behind a lazily created singleton and turns
 * each raw MTOP response into a typed result or an MtopException. Both methods reject an empty
 * conversationId before any request is sent. Both pass the id through the one shared API worker. A
 * non-null failed response becomes an MtopException carrying its retCode and retMsg. The query
 * reads boxed Booleans from the parsed data, so a missing field counts as false.
 */
package com.alibaba.hermes.im.sdk.biz;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.hermes.im.accioinquiry.AccioInquiryStatus;
import com.alibaba.hermes.im.sdk.api.AccioInquiryApi;
import com.alibaba.hermes.im.sdk.api.AccioInquiryApi_ApiWorker;
import com.alibaba.hermes.im.sdk.pojo.accioinquiry.AccioInquiryQueryData;
import com.alibaba.hermes.im.sdk.pojo.accioinquiry.AccioInquiryUpdateData;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public class BizAccioInquiry {
    private static final String TAG = "BizAccioInquiry";

    /**
     * The holder class, and so the instance, is initialized only on the first call, and JVM class
     * initialization runs it once even across threads.
     */
    public static BizAccioInquiry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        private static final BizAccioInquiry INSTANCE = new BizAccioInquiry();

        private SingletonHolder() {
        }
    }

    private final AccioInquiryApi mAccioInquiryApi = new AccioInquiryApi_ApiWorker();

    private BizAccioInquiry() {
    }

    public AccioInquiryStatus queryAutoFollowStatus(@NonNull String conversationId) throws Exception {
        boolean autoFollow = false, showSwitch = false, hasTask = false;

        // TextUtils.isEmpty is true for both null and "", so either one throws here before any
        // network call.
        if (TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId is empty");
        }

        MtopResponseWrapper accioInquiryResponse = mAccioInquiryApi.queryAutoFollowStatus(conversationId);
        if (accioInquiryResponse != null && accioInquiryResponse.isApiSuccess()) {
            AccioInquiryQueryData accioInquiryQueryData = accioInquiryResponse.parseResponseDataAsObject(AccioInquiryQueryData.class);
            if (accioInquiryQueryData != null && accioInquiryQueryData.data != null) {
                // Each flag is a boxed Boolean that the server may omit; a null is read as false
                // instead of being unboxed, which would throw NullPointerException.
                autoFollow = accioInquiryQueryData.data.autoFollow != null && accioInquiryQueryData.data.autoFollow;
                showSwitch = accioInquiryQueryData.data.show != null && accioInquiryQueryData.data.show;
                hasTask = accioInquiryQueryData.data.hasTask != null && accioInquiryQueryData.data.hasTask;
                return new AccioInquiryStatus(autoFollow, showSwitch, hasTask);
            }
        } else if (accioInquiryResponse != null) {
            // The exception code is retCode, and the message joins retCode and retMsg with a
            // semicolon, e.g. retCode "E1" and retMsg "busy" give "E1;busy".
            throw new MtopException(accioInquiryResponse.getRetCode(), accioInquiryResponse.getRetCode() + ";" + accioInquiryResponse.getRetMsg());
        }
        // Reached for a null response and also for a successful response whose parsed body or its
        // data is null, so both cases raise the same error.
        throw new MtopException("queryAutoFollowStatus response is null");
    }

    public boolean updateAutoFollowStatus(@NonNull String conversationId, boolean status) throws Exception {
        boolean updateResult = false;

        if (TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId is empty");
        }

        // The switch is sent as an int: true becomes 1 and false becomes 0.
        MtopResponseWrapper accioInquiryResponse = mAccioInquiryApi.updateAutoFollowStatus(conversationId, status ? 1 : 0);
        if (accioInquiryResponse != null && accioInquiryResponse.isApiSuccess()) {
            AccioInquiryUpdateData accioInquiryUpdateData = accioInquiryResponse.parseResponseDataAsObject(AccioInquiryUpdateData.class);
            if (accioInquiryUpdateData != null && accioInquiryUpdateData.data != null) {
                // Unlike the query, a successful response without data yields false here instead
                // of throwing.
                updateResult = accioInquiryUpdateData.data;
            }
        } else if (accioInquiryResponse != null) {
            throw new MtopException(accioInquiryResponse.getRetCode(), accioInquiryResponse.getRetCode() + ";" + accioInquiryResponse.getRetMsg());
        }
        return updateResult;
    }

}
