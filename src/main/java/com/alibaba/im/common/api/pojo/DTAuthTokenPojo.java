package com.alibaba.im.common.api.pojo;

/** Answer of the IM engine token call: bizSuccess "true" and the tokens in result. */
public class DTAuthTokenPojo {
    public String bizSuccess;
    public Result result;

    public static class Result {
        public String accessToken;
        public String refreshToken;
    }

    @Override
    public String toString() {
        return "DTAuthTokenPojo{bizSuccess=" + bizSuccess + ",hasResult=" + (result != null) + "}";
    }
}
