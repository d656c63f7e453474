package com.alibaba.openatm.openim.token;

import com.alibaba.im.common.api.pojo.DTAuthTokenPojo;
import com.alibaba.intl.android.mtop.MtopException;

/** Result of GetTokenManager.request: exactly one of the two is called. */
public interface GetTokenCallback {
    void success(DTAuthTokenPojo authTokenPojo);

    void failed(MtopException e);
}
