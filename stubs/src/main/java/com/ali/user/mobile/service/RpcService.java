// Stand-in for the login SDK's RpcService: sends an RpcRequest through the mtop client (see
// mtopsdk.*) and reads the reply's data as the given RpcResponse type. A failed call answers a
// response with the mtop error as code and message and no value; it never throws.
package com.ali.user.mobile.service;

import com.ali.user.mobile.rpc.RpcRequest;
import com.ali.user.mobile.rpc.RpcResponse;
import com.alibaba.fastjson.JSON;

import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;

public class RpcService {

    public <T extends RpcResponse<?>> T post(RpcRequest request, Class<T> type) {
        MtopRequest mtopRequest = new MtopRequest();
        mtopRequest.setApiName(request.API_NAME);
        mtopRequest.setVersion(request.VERSION);
        mtopRequest.setData(JSON.toJSONString(request.paramMap));
        MtopResponse response = Mtop.instance(null, null, null).build(mtopRequest, null).syncRequest();
        T result;
        try {
            if (response != null && response.isApiSuccess()) {
                org.json.JSONObject data = response.getDataJsonObject();
                return data == null ? type.newInstance() : JSON.parseObject(data.toString(), type);
            }
            result = type.newInstance();
        } catch (Exception e) {
            return null;
        }
        result.code = response == null ? -1 : response.getResponseCode();
        result.message = response == null ? null : response.getRetMsg();
        return result;
    }
}
