// Stand-in gateway (stubs.gateway): binding a mobile number to the signed-in account. A code sent
// by SMS is kept here as an inbox (codeSentTo) with its verify token; binding checks the token and
// the code, refuses a number another account holds (responseCode 1298) and a wrong code (409), and
// the status call answers whether the account still has to bind one. Bodies carry their own
// success/responseCode envelope inside the gateway data.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MobileBindApi implements GatewayApi {
    public static final String STATUS = "mtop.alibaba.accio.mobile.bind.status";
    public static final String SEND_CODE = "mtop.alibaba.accio.mobile.bind.sendcode";
    public static final String BIND = "mtop.alibaba.accio.mobile.bind.bind";
    public static final int RESEND_AFTER_SECONDS = 60;

    private final Map<String, String> mobileByUser = new ConcurrentHashMap<>();
    private final Map<String, String> userByMobile = new ConcurrentHashMap<>();
    /** verify token -> {userId, mobile, code} */
    private final Map<String, String[]> pending = new ConcurrentHashMap<>();
    private final Map<String, String> inbox = new ConcurrentHashMap<>();
    private int nextCode = 123456;

    public static void registerAll(GatewayServer gateway) {
        MobileBindApi api = new MobileBindApi();
        gateway.register(STATUS, api);
        gateway.register(SEND_CODE, api);
        gateway.register(BIND, api);
    }

    /** The last code texted to this number, or null. */
    public String codeSentTo(String mobile) {
        return inbox.get(mobile);
    }

    public String mobileOf(String userId) {
        return mobileByUser.get(userId);
    }

    /** Another account already holding a number. */
    public void bindDirectly(String userId, String mobile) {
        mobileByUser.put(userId, mobile);
        userByMobile.put(mobile, userId);
    }

    @Override
    public synchronized JSONObject call(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONObject data = new JSONObject();
        switch (call.api) {
            case STATUS:
                boolean bound = mobileByUser.containsKey(userId);
                data.put("mobileBound", bound);
                data.put("needBindMobile", !bound);
                return ok(data);
            case SEND_CODE: {
                String mobile = call.requireParam("mobile");
                if (!"86".equals(call.param("countryCode")) || !mobile.matches("1[3-9]\\d{9}")) {
                    return fail("1294", "The mobile number could not be verified");
                }
                String token = UUID.randomUUID().toString();
                String code = String.valueOf(nextCode++);
                pending.put(token, new String[]{userId, mobile, code});
                inbox.put(mobile, code);
                data.put("verifyToken", token);
                data.put("expireSeconds", 300);
                data.put("resendAfterSeconds", RESEND_AFTER_SECONDS);
                return ok(data);
            }
            case BIND: {
                String[] sent = pending.get(call.requireParam("verifyToken"));
                String mobile = call.requireParam("mobile");
                if (sent == null || !sent[0].equals(userId) || !sent[1].equals(mobile)) {
                    return fail("1294", "The verification has expired");
                }
                if (!sent[2].equals(call.requireParam("code"))) {
                    return fail("409", "Wrong verification code");
                }
                String holder = userByMobile.get(mobile);
                if (holder != null && !holder.equals(userId)) {
                    return fail("1298", "The mobile number is bound to another account");
                }
                pending.remove(call.param("verifyToken"));
                bindDirectly(userId, mobile);
                data.put("mobileBound", true);
                return ok(data);
            }
            default:
                throw new GatewayError("API_NOT_FOUND", call.api);
        }
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("success", true);
        body.put("responseCode", "200");
        body.put("data", data);
        return body;
    }

    private static JSONObject fail(String responseCode, String message) {
        JSONObject body = new JSONObject();
        body.put("success", false);
        body.put("responseCode", responseCode);
        body.put("responseMsg", message);
        return body;
    }
}
