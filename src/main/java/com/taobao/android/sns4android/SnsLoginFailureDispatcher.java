/*
 * Decides how a failed SNS login response reaches the user once LoginErrorPolicy has normalized
 * it. A disabled account gets disabledAccountMessage written into the response and passed to the
 * custom handlers, and the message sink shows it only if no non-null handler was called. Other
 * responses show fallbackMessage only when the policy allows a direct message. A null sink
 * suppresses display.
 */
package com.taobao.android.sns4android;

import com.ali.user.mobile.icbu.login.policy.LoginErrorPolicy;
import com.ali.user.mobile.rpc.RpcResponse;

import java.util.List;

public final class SnsLoginFailureDispatcher {

    private SnsLoginFailureDispatcher() {
    }

    public static void dispatch(RpcResponse<?> rpcResponse,
            List<SNSResultCustomHandler> customHandlers,
            String fallbackMessage,
            String disabledAccountMessage,
            MessageSink messageSink) {
        LoginErrorPolicy.normalize(rpcResponse);

        if (LoginErrorPolicy.isDisabledAccount(rpcResponse)) {
            rpcResponse.message = disabledAccountMessage;
            // A true result means at least one non-null handler received the code and message, and
            // that replaces showing the message.
            if (notifyRecoveryHandlers(customHandlers, rpcResponse.code, disabledAccountMessage)) {
                return;
            }
            if (messageSink != null) {
                messageSink.show(disabledAccountMessage);
            }
            return;
        }

        if (LoginErrorPolicy.shouldShowDirectMessage(rpcResponse)
                && messageSink != null) {
            messageSink.show(fallbackMessage);
        }
    }

    private static boolean notifyRecoveryHandlers(List<SNSResultCustomHandler> customHandlers,
            int code, String msg) {
        boolean notified = false;
        // A null or empty list, or one holding only nulls, returns false, so the sink shows the
        // message instead.
        if (customHandlers != null && !customHandlers.isEmpty()) {
            for (SNSResultCustomHandler customHandler : customHandlers) {
                if (customHandler == null) {
                    continue;
                }
                customHandler.onErrorHandler(code, msg);
                notified = true;
            }
        }
        return notified;
    }

    public interface MessageSink {
        void show(String message);
    }
}
