// Stand-in for the Umeng verify SDK (carrier one-key login; not served). It answers the way the
// SDK answers on a device: the carrier check gives code 600024 when a SIM of a carrier is present,
// then the masked number and a login token (code 600000). This machine has no SIM: every check
// fails with 600007 unless the host sets the SIM (setHostSim), as a phone with one would have.
// The auth info the app sets is kept as given (it is not read). Each login token stands for the
// SIM's number (numberOfToken: what the carrier's server answers when the app's server verifies it).
package com.umeng.umverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.umverify.listener.UMOnLoginPhoneListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.model.UMLoginPhoneInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class UMVerifyHelper {
    public static final String CODE_ENV_AVAILABLE = "600024";
    public static final String CODE_TOKEN_SUCCESS = "600000";
    public static final String CODE_NO_SIM = "600007";
    public static final String CODE_NO_AUTH_INFO = "600017";

    private static UMVerifyHelper instance;
    private static volatile String[] hostSim;
    /** Tokens handed out, with the number each stands for (what the carrier's server verifies). */
    private static final java.util.Map<String, String> issuedTokens = new java.util.concurrent.ConcurrentHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String verifyId = UUID.randomUUID().toString();
    private String authInfo;
    private boolean loggerEnabled;
    private UMLoginPhoneInfo preInfo;

    /** The SIM the device holds: full number, carrier, its terms' name and address (null: none). */
    public static void setHostSim(String number, String carrier, String protocolName, String protocolUrl) {
        hostSim = number == null ? null : new String[]{number, carrier, protocolName, protocolUrl};
    }

    /** The number a login token was issued for, or null for a token the carrier never issued. */
    public static String numberOfToken(String token) {
        return token == null ? null : issuedTokens.get(token);
    }

    public static synchronized UMVerifyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UMVerifyHelper();
        }
        return instance;
    }

    public void setLoggerEnable(boolean enabled) {
        loggerEnabled = enabled;
    }

    public void setAuthSDKInfo(String info) {
        authInfo = info;
    }

    public String getVerifyId(Context context) {
        return verifyId;
    }

    public String getCurrentCarrierName() {
        String[] sim = hostSim;
        return sim == null ? null : sim[1];
    }

    public boolean isNeedUpdateMaskPhone() {
        String[] sim = hostSim;
        return preInfo != null && (sim == null || !mask(sim[0]).equals(preInfo.getPhoneNumber()));
    }

    public void clearPreInfo() {
        preInfo = null;
    }

    public void checkEnvAvailable(int type, UMTokenResultListener listener) {
        String failure = failure();
        main.post(() -> {
            if (failure != null) {
                listener.onTokenFailed(answer(failure, "unavailable", null));
            } else {
                listener.onTokenSuccess(answer(CODE_ENV_AVAILABLE, "available", null));
            }
        });
    }

    public void getLoginMaskPhone(int timeoutMs, UMOnLoginPhoneListener listener) {
        String failure = failure();
        String[] sim = hostSim;
        main.post(() -> {
            if (failure != null) {
                listener.onGetFailed(answer(failure, "no number", null));
            } else {
                preInfo = new UMLoginPhoneInfo(mask(sim[0]), sim[1], sim[2], sim[3]);
                listener.onGetLoginPhone(preInfo);
            }
        });
    }

    public void getLoginToken(int timeoutMs, UMTokenResultListener listener) {
        String failure = failure();
        String[] sim = hostSim;
        main.post(() -> {
            if (failure != null) {
                listener.onTokenFailed(answer(failure, "no token", null));
            } else {
                String token = UUID.randomUUID().toString();
                issuedTokens.put(token, sim[0]);
                listener.onTokenSuccess(answer(CODE_TOKEN_SUCCESS, "success", token));
            }
        });
    }

    private String failure() {
        if (authInfo == null || authInfo.isEmpty()) {
            return CODE_NO_AUTH_INFO;
        }
        return hostSim == null ? CODE_NO_SIM : null;
    }

    private static String mask(String number) {
        return number.length() < 7 ? number : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private static String answer(String code, String msg, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            if (token != null) {
                json.put("token", token);
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
