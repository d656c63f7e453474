/*
 * Sends a social-network login request: loginWithSns fills an RpcRequest with the API name,
 * version, site, risk-control data, device type, role, SNS type and auth code. It adds agreement
 * IDs when present and posts the request through the RpcService obtained from ServiceFactory.
 */
package unnamed;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.rpc.RpcRequest;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.DefaultLoginResponseData;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.ali.user.mobile.service.RpcService;
import com.ali.user.mobile.service.ServiceFactory;
import com.alibaba.fastjson.JSON;

import java.util.List;

public class SnsLoginRpc {
    public static final String businessName = "login.SNSBusiness";
    public static final long timeoutMillis = 1000;

    public RpcResponse<LoginReturnData> loginWithSns(String authCode, String snsType, List<String> agreeIdList) {
        RpcRequest request = new RpcRequest();
        request.API_NAME = "mtop.alibaba.intl.buyeragent.user.app.login.auth.sns";
        request.VERSION = "1.0";
        request.requestSite = DataProviderFactory.getDataProvider().getSite();
        // The security data is serialized to a JSON string with fastjson before being added as a
        // parameter.
        request.addParam("riskControlInfo", JSON.toJSONString(SecurityGuardManagerWraper.buildWSecurityData()));
        request.addParam("deviceType", "App");
        request.addParam("role", "buyer");
        request.addParam("snsType", snsType);
        request.addParam("code", authCode);
        // A null or empty list adds no agreementIds parameter; a list holding a and b goes out as
        // the JSON array ["a","b"].
        if ((agreeIdList != null) && (!agreeIdList.isEmpty())) {
            request.addParam("agreementIds", JSON.toJSONString(agreeIdList));
        }
        // The response is parsed as DefaultLoginResponseData.
        return ServiceFactory.getService(RpcService.class).post(request, DefaultLoginResponseData.class);
    }
}
