// Stand-in gateway (stubs.gateway): the social (SNS) login. A platform token stands for the account
// the platform's host signed in (issueToken, as Google or Microsoft would hand it to the device);
// the login answers the login SDK's RpcResponse shape ({code, responseCode, message, returnValue})
// with a gateway session for the member account of the token's email, created on first sign-in.
// An unknown token, or one of another platform, answers 4020; a token without an email answers
// 706 with snsResultCode NO_EMAIL_NEED_REGISTER_BIND and the profile, so the app asks to register.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SnsLoginApi implements GatewayApi {
    public static final String SNS_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.login.auth.sns";
    public static final int TOKEN_INVALID = 4020;
    public static final int NEED_REGISTER = 706;

    private final GatewayServer gateway;
    private final MemberApis members;
    /** token -> profile {snsType, openId, email, firstName, lastName} */
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();

    SnsLoginApi(GatewayServer gateway, MemberApis members) {
        this.gateway = gateway;
        this.members = members;
    }

    static void register(GatewayServer gateway, MemberApis members) {
        gateway.register(SNS_LOGIN, new SnsLoginApi(gateway, members));
    }

    /** A token for this platform account, as the platform's sign-in hands it to the device. */
    public String issueToken(String snsType, String openId, String email, String firstName, String lastName) {
        JSONObject profile = new JSONObject();
        profile.put("snsType", snsType);
        profile.put("openId", openId);
        profile.put("email", email);
        profile.put("firstName", firstName);
        profile.put("lastName", lastName);
        String token = UUID.randomUUID().toString().replace("-", "");
        profiles.put(token, profile);
        return token;
    }

    @Override
    public JSONObject call(GatewayCall call) {
        String code = call.param("code");
        JSONObject profile = code == null ? null : profiles.get(code);
        if (profile == null || !profile.getString("snsType").equalsIgnoreCase(String.valueOf(call.param("snsType")))) {
            return answer(TOKEN_INVALID, "SNS_TOKEN_INVALID", null);
        }
        String email = profile.getString("email");
        if (email == null || email.isEmpty()) {
            JSONObject value = new JSONObject();
            JSONObject ext = new JSONObject();
            ext.put("snsResultCode", "NO_EMAIL_NEED_REGISTER_BIND");
            ext.put("snsUserInfo", profile.toJSONString());
            ext.put("snsToken", code);
            value.put("extMap", ext);
            return answer(NEED_REGISTER, "NO_EMAIL_NEED_REGISTER_BIND", value);
        }
        if (!members.hasAccount(email)) {
            members.addAccount(email, null, profile.getString("firstName"), profile.getString("lastName"));
        }
        members.linkSocialLogin(email, profile.getString("snsType"));
        String aliId = members.aliIdOf(email);
        JSONObject value = new JSONObject();
        value.put("sid", gateway.sessions().open(aliId));
        value.put("aliId", aliId);
        value.put("nickName", profile.getString("firstName"));
        value.put("email", email);
        value.put("loginTime", System.currentTimeMillis());
        return answer(200, "success", value);
    }

    private static JSONObject answer(int code, String message, JSONObject value) {
        JSONObject data = new JSONObject();
        data.put("code", code == 200 ? 0 : code);
        data.put("responseCode", code);
        data.put("message", message);
        data.put("returnValue", value);
        return data;
    }
}
