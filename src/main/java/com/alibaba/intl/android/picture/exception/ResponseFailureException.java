/*
 * Exception carrying an HTTP status code, the response headers and a message. An empty or null
 * message becomes Failed Http Code, and getMessage returns this stored text in place of the
 * superclass message.
 */
package com.alibaba.intl.android.picture.exception;

import android.text.TextUtils;

import com.taobao.phenix.loader.network.HttpCodeResponseException;

import java.util.List;
import java.util.Map;

public class ResponseFailureException extends HttpCodeResponseException {

    private String mResponseMsg;
    private Map<String, List<String>> mHeaderFieds;

	/**
	 * headerFields is stored by reference, without copying or a null check.
	 */
	public ResponseFailureException(int responseCode, String responseMsg, Map<String, List<String>> headerFields) {
		super(responseCode);
        this.mHeaderFieds = headerFields;
        if (TextUtils.isEmpty(responseMsg)) {
            mResponseMsg = "Failed Http Code";
        } else {
            mResponseMsg = responseMsg;
        }
	}

    public Map<String, List<String>> getHeaderFieds() {
        return mHeaderFieds;
    }



    @Override
    public String getMessage() {
        return mResponseMsg;
    }

    public String getResponseMsg() {
        return mResponseMsg;
    }

}
