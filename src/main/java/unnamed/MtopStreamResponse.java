package unnamed;

import java.util.List;
import java.util.Map;

import mtopsdk.mtop.util.ErrorConstant;
import mtopsdk.mtop.util.MtopStatistics;

/**
 * 网络请求的返回结果
 * The result of network requests
 */
public class MtopStreamResponse {

    /**
     * mtop API 名称
     */
    public String apiName;

    /**
     * api 版本
     */
    public String apiVersion;

    /**
     * HTTP 状态码
     */
    public int httpStatus;

    /**
     * Mtop 自定义状态码
     * The custom code of Mtop
     */
    public int code;

    /**
     * Mtop 自定义状态码文本描述
     */
    public String retCode;

    /**
     * Mtop 自定义错误信息描述
     */
    public String retMsg;

    /**
     * Http 返回的 Headers 信息
     * The header information returned by http
     */
    public Map<String, List<String>> headers;

    /**
     * Http 返回的 body 信息，即 mtop 接口返回的数据
     * The body information of http, that is, the data returned by the mtop interface
     */
    public byte[] body;

    /**
     * 链路跟踪id
     */
    public String traceId;

    /**
     * mtop请求流程中相关统计数据信息
     * Relevant statistical data information in the Mtop request process
     */
    public MtopStatistics statistics;

    /**
     * 当前这次请求命中的fallback返回码信息
     */
    public String[] fallbackCodes;

    /**
     * Returns the array held by this object, not a copy. Changes made through it affect this
     * response.
     */
    public byte[] getBody() {
        return body;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getCode() {
        return code;
    }

    public String getRetCode() {
        return retCode;
    }

    /**
     * Success requires both a success retCode and a non-null body. A success code without a body
     * counts as failure.
     */
    public boolean isSuccess() {
        return ErrorConstant.isSuccess(getRetCode()) && getBody() != null;
    }

    /**
     * 接口是否返回session过期
     */
    public boolean isSessionInvalid() {
        // Decided by retCode alone; httpStatus and body are not consulted.
        return ErrorConstant.isSessionInvalid(getRetCode());
    }
}
