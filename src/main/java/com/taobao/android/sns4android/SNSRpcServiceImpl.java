/*
 * Builds and posts two login RPC requests through the RpcService from ServiceFactory, each
 * carrying a JSON risk-control payload from SecurityGuardManagerWraper next to its main JSON
 * parameter. authTaobao sends a token from LoginParam plus app and device identifiers and returns
 * the parsed DefaultLoginResponseData. getAppLaunchInfo sends the site, the SNS app models and an
 * optional last login entrance, and returns the launch info. Both return whatever post yields, so
 * the caller waits for the response.
 */
package com.taobao.android.sns4android;

import android.text.TextUtils;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.info.AppInfo;
import com.ali.user.mobile.login.model.AppLaunchInfo;
import com.ali.user.mobile.login.model.AppLaunchInfoResponseData;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcRequest;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.DefaultLoginResponseData;
import com.ali.user.mobile.rpc.login.model.SNSListRequest;
import com.ali.user.mobile.rpc.login.model.TokenLoginRequest;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.ali.user.mobile.service.RpcService;
import com.ali.user.mobile.service.ServiceFactory;
import com.alibaba.fastjson.JSON;

import unnamed.SnsUtils;

public class SNSRpcServiceImpl {

    private static final String TAG = "Login.SNSRpcServiceImpl";
    /**
     * The single shared instance, created lazily by getInstance(); the field shares the class
     * name.
     */
    private static SNSRpcServiceImpl SNSRpcServiceImpl;

    private SNSRpcServiceImpl(){

    }

    /**
     * Creates the instance on the first call and returns the same object after that.
     */
    public static SNSRpcServiceImpl getInstance() {
        if(SNSRpcServiceImpl == null){
            SNSRpcServiceImpl = new SNSRpcServiceImpl();
        }
        return  SNSRpcServiceImpl;
    }

    public DefaultLoginResponseData authTaobao(LoginParam param) {
        RpcRequest request = new RpcRequest();
        request.API_NAME = "com.taobao.mtop.mloginService.topTokenLogin";
        request.VERSION = "1.0";
        TokenLoginRequest tokenLoginRequest = new TokenLoginRequest();
        tokenLoginRequest.appName = DataProviderFactory.getDataProvider().getAppkey();
        tokenLoginRequest.sdkVersion = AppInfo.getInstance().getSdkVersion();
        tokenLoginRequest.ttid = DataProviderFactory.getDataProvider().getTTID();
        tokenLoginRequest.utdid = AppInfo.getInstance().getUtdid();
        tokenLoginRequest.deviceId = DataProviderFactory.getDataProvider().getDeviceId();
        tokenLoginRequest.tokenType = "mloginToken";
        tokenLoginRequest.token = param.token;
        tokenLoginRequest.tokenType = param.tokenType;
        // The whole TokenLoginRequest is serialized into one JSON string under "tokenInfo".
        request.addParam("tokenInfo",JSON.toJSONString(tokenLoginRequest));
        request.addParam("riskControlInfo",JSON.toJSONString(SecurityGuardManagerWraper.buildWSecurityData()));
        // The response is parsed into DefaultLoginResponseData and returned without any checks.
        DefaultLoginResponseData rpcResponse =  ServiceFactory.getService(RpcService.class).post(request,DefaultLoginResponseData.class);
        return rpcResponse;
    }

    public RpcResponse<AppLaunchInfo> getAppLaunchInfo(String lastLoginEntrance, String source) {
        RpcRequest request = new RpcRequest();
        request.API_NAME = "mtop.com.alibaba.enlogin.appLaunch";
        request.VERSION = "1.0";

        SNSListRequest snsListRequest = new SNSListRequest();
        snsListRequest.site = DataProviderFactory.getDataProvider().getSite();
        snsListRequest.snsAppList = SnsUtils.getSnsAppModels();
        // A null or empty entrance leaves the field unset; otherwise it is lower-cased in the
        // default locale, so "Google" becomes "google".
        if(!TextUtils.isEmpty(lastLoginEntrance)){
            snsListRequest.clientLastLoginEntrance = lastLoginEntrance.toLowerCase();
        }
        // The source is sent unchanged, even when it is null.
        snsListRequest.snsSource = source;

        request.addParam("loginInfo", JSON.toJSONString(snsListRequest));
        request.addParam("riskControlInfo", JSON.toJSONString(SecurityGuardManagerWraper.buildWSecurityData()));
        // The body is parsed as AppLaunchInfoResponseData and returned as the generic RpcResponse
        // of AppLaunchInfo.
        return ServiceFactory.getService(RpcService.class).post(request, AppLaunchInfoResponseData.class);
    }

}
