// Stand-in gateway (stubs.gateway): the mail OAuth authorisations of the inquiry settings. A Google
// server auth code stands for the consent the user gave on Google's page (issueCode, as Google
// hands it to the device); the callback turns a known code into an authorisation of the signed-in
// user for the provider and scope, the query lists the user's authorisations, cancel removes them.
// An unknown or used code answers result false with OAUTH_CODE_INVALID; a code whose consent left
// out a Gmail permission the mail scope needs (read and send) answers OAUTH_SCOPE_INSUFFICIENT.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MailOAuthApis implements GatewayApi {
    public static final String OAUTH_CALLBACK = "mtop.alibaba.intl.buyeragent.user.account.oauth.oauthcallback";
    public static final String CANCEL_AUTH = "mtop.alibaba.intl.buyeragent.user.account.oauth.cancelAuth";
    public static final String QUERY = "mtop.alibaba.intl.buyeragent.user.account.preference.query";
    public static final String GMAIL_READONLY = "https://www.googleapis.com/auth/gmail.readonly";
    public static final String GMAIL_SEND = "https://www.googleapis.com/auth/gmail.send";

    /** code -> email the consent was given for */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** code -> the Google scopes the user granted on the consent page */
    private final Map<String, Set<String>> codeScopes = new ConcurrentHashMap<>();
    /** userId -> (provider|scope -> email) */
    private final Map<String, Map<String, String>> grants = new ConcurrentHashMap<>();

    static void registerAll(GatewayServer gateway) {
        MailOAuthApis apis = new MailOAuthApis();
        gateway.register(OAUTH_CALLBACK, apis);
        gateway.register(CANCEL_AUTH, apis);
        gateway.register(QUERY, apis);
    }

    /** A server auth code for the Google account's consent to grantedScopes, as Google's sign-in hands it back. */
    public String issueCode(String email, String... grantedScopes) {
        String code = UUID.randomUUID().toString();
        codeScopes.put(code, new HashSet<>(Arrays.asList(grantedScopes)));
        codes.put(code, email);
        return code;
    }

    /** The email the user authorised for provider and scope, or null. */
    public String grantOf(String userId, String provider, String scope) {
        Map<String, String> mine = grants.get(userId);
        return mine == null ? null : mine.get(provider + "|" + scope);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        Map<String, String> mine = grants.computeIfAbsent(user, k -> new ConcurrentHashMap<>());
        String provider = call.requireParam("provider");
        JSONObject data = new JSONObject();
        switch (call.api) {
            case OAUTH_CALLBACK: {
                String code = call.requireParam("code");
                String email = codes.remove(code);
                Set<String> granted = codeScopes.remove(code);
                String scope = call.requireParam("scope");
                JSONObject result = new JSONObject();
                result.put("provider", provider);
                if (email == null) {
                    result.put("result", false);
                    result.put("errorCode", "OAUTH_CODE_INVALID");
                    result.put("errorMessage", "The authorization code is invalid or used");
                } else if ("mail".equals(scope)
                        && !(granted.contains(GMAIL_READONLY) && granted.contains(GMAIL_SEND))) {
                    result.put("result", false);
                    result.put("errorCode", "OAUTH_SCOPE_INSUFFICIENT");
                    result.put("errorMessage", "Gmail read and send permissions were not granted");
                } else {
                    mine.put(provider + "|" + scope, email);
                    result.put("result", true);
                    result.put("emailAddress", email);
                }
                data.put("data", result);
                return data;
            }
            case CANCEL_AUTH: {
                String scope = call.param("scopeType");
                boolean removed = scope == null || scope.isEmpty()
                        ? mine.keySet().removeIf(key -> key.startsWith(provider + "|"))
                        : mine.remove(provider + "|" + scope) != null;
                data.put("result", String.valueOf(removed));
                return data;
            }
            default: {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> grant : mine.entrySet()) {
                    String[] key = grant.getKey().split("\\|", 2);
                    JSONObject status = new JSONObject();
                    status.put("provider", key[0]);
                    status.put("authScope", key[1]);
                    status.put("authStatus", true);
                    status.put("email", grant.getValue());
                    list.add(status);
                }
                JSONObject inner = new JSONObject();
                inner.put("authStatusList", list);
                data.put("data", inner.toJSONString());
                return data;
            }
        }
    }
}
