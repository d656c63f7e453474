/*
 * Sends requests through a channel that either handles them itself or hands the whole call to a
 * fallback channel. Each public entry point first asks isSupportUrl; if that is false and
 * getDowngradeChannel returns a non-null channel, the same call is re-entered on that channel,
 * which may downgrade again. Otherwise the call reaches the subclass's executeRequest or
 * executeRequestAsStream. request and requestStream first add default headers through
 * RequestExtrasManager, and request also runs retry handling.
 */
package com.alibaba.intl.android.network.channel;

import com.alibaba.intl.android.network.core.Request;
import com.alibaba.intl.android.network.core.Response;
import com.alibaba.intl.android.network.exception.ServerStatusException;
import com.alibaba.intl.android.network.extras.RequestExtrasManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class AbsRequestChannel {
	public final Response get(final String url, final Map<String, String> headers, final Map<String, String> files) throws ServerStatusException {
        // With no downgrade channel, an unsupported URL is still executed by this channel.
        if(!isSupportUrl(url)){
            AbsRequestChannel channel = getDowngradeChannel(url);
            if(null != channel){
                return channel.get(url, headers, files);
            }
        }
		return executeRequest(url, "GET", files, headers, null);
	}

	/**
	 * Checks only the hundreds digit: 204 / 100 = 2 gives true, while 302 / 100 = 3 and 199 / 100
	 * = 1 give false.
	 */
	public boolean isSuccessResponseCode(final int statusCode) {
		int firstPoint = statusCode / 100;
		if (firstPoint == 2) {
			return true;
		} else {
			return false;
		}
	}

	public final Response post(final String url, final Map<String, String> headers, final Map<String, String> files) throws ServerStatusException {
        if(!isSupportUrl(url)){
            AbsRequestChannel channel = getDowngradeChannel(url);
            if(null != channel){
                return channel.post(url, headers, files);
            }
        }
		return executeRequest(url, "POST", files, headers, null);
	}

	public abstract Response executeRequest(final String fullUrl, final String requestMethod, final Map<String, String> parameters,
                                               final Map<String, String> headers, final Map<String, File> files) throws ServerStatusException;

	public abstract Response executeRequestAsStream(final String fullUrl, final String requestMethod, final Map<String, String> parameters,
                                                      final Map<String, String> headers, final Map<String, File> files) throws ServerStatusException;

	public abstract String getChannelName();

    public abstract boolean isSupportUrl(String url);

	public abstract AbsRequestChannel getDowngradeChannel(String url);

    public abstract boolean isAvailable();

    /**
     * Not overridable, so every subclass keeps the same header, retry and downgrade order.
     */
    public final Response request(Request request) throws ServerStatusException {
		if (request == null) {
			throw new IllegalArgumentException("request cannot be null!!!!");
		}

        // Runs before the downgrade check, so a delegated channel's request repeats this step and
        // the retry step on the same Request object.
        RequestExtrasManager.addRequestDefaultHeaders(request);
        String url = request.getUrl();

        // Retry handling runs before the URL is checked.
        if (request.isRetryRequest()) {
            request.handleRequestRetry();

        }

        if(!isSupportUrl(url)){
            AbsRequestChannel channel = getDowngradeChannel(url);
            if(null != channel){
                return channel.request(request);
            }
        }

		// Any method other than GET, in any letter case, is sent as POST, and so is a null method.
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			return executeRequest(request.getUrl(), "GET", request.getParameters(), request.getHeaders(), request.getFiles());
		} else {
			return executeRequest(request.getUrl(), "POST", request.getParameters(), request.getHeaders(), request.getFiles());
		}
	}

    /**
     * Unlike request, this path does no retry handling.
     */
    public final Response requestStream(Request request) throws IOException, ServerStatusException {
		if (request == null) {
			throw new IllegalArgumentException("request cannot be null!!!!");
		}

        RequestExtrasManager.addRequestDefaultHeaders(request);
		String url = request.getUrl();

        if(!isSupportUrl(url)){
            AbsRequestChannel channel = getDowngradeChannel(url);
            if(null != channel){
                return channel.requestStream(request);
            }
        }

		if ("GET".equalsIgnoreCase(request.getMethod())) {
			return executeRequestAsStream(request.getUrl(), "GET", request.getParameters(), request.getHeaders(), request.getFiles());
		} else {
			return executeRequestAsStream(request.getUrl(), "POST", request.getParameters(), request.getHeaders(), request.getFiles());
		}

	}

    public abstract boolean isSupportDownloadStream();
}
