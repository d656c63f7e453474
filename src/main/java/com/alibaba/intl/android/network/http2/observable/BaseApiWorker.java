package com.alibaba.intl.android.network.http2.observable;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;

/**
 * Base of the *ApiWorker classes that implement the API interfaces: each builds its request and
 * sends it here.
 */
public class BaseApiWorker {

    /**
     * The response wrapper itself when MtopResponseWrapper is asked for, else its data parsed as
     * clazz; a failed call then throws MtopException.
     */
    protected <T> T executeMtopRequest(MtopRequestWrapper wrapper, Class<T> clazz) throws MtopException {
        return MtopClient.syncRequest(wrapper, clazz);
    }
}
