/*
 * Carries an HTTP status in the public field code and the response body as the message, and
 * getServerError parses that body as JSON into a caller-chosen class.
 */
package com.alibaba.intl.android.network.exception;

import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.network.util.LogUtil;

/** 请求类服务的错误 */
public class ServerStatusException extends HttpException {

	private static final long serialVersionUID = 8831634121316777078L;

	public static final int ERROR_IO = 2001;

	public int code;

	private static final String TAG = "ServerStatusException";

	private ServerStatusException() {}

	private ServerStatusException(Throwable cause) {
		super(cause);
	}

	public ServerStatusException(int statusCode, String strBody, Throwable e) {
		super(strBody, e);
		code = statusCode;
	}

	public ServerStatusException(int statusCode, String strBody) {
		super(strBody);
		code = statusCode;
	}

	/**
	 * Returns null and logs the body when it cannot be parsed into cls, so callers must check for
	 * null.
	 */
	public <T> T getServerError(Class<T> cls) {
		try {
			return JsonMapper.json2pojo(getMessage(), cls);
		} catch (Exception e) {
			LogUtil.e(TAG, "parse error:" + getMessage());
			return null;
		}
	}

}
