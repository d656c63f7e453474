package android.alibaba.member.contract;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.taobao.android.sns4android.SNSPlatform;

import java.util.List;

/**
 * Contract between the Google one-tap / single-platform SNS sign-in presenters and their hosts.
 */
public interface OneTapSignContract {

    /** The host of a one-tap sign-in: its lifecycle drives the presenter. */
    interface OneTapSignView {
        Lifecycle getLifecycle();

        void showHelpCenterDialog(RpcResponse response);

        /** Shows the agreement prompt when it is not yet accepted, then reports the outcome. */
        void runAfterAgreementAccepted(AgreementCallback callback);
    }

    interface AgreementCallback {
        void onAccepted(List<String> agreeProtocolIds);

        void onCancelled();
    }

    interface OneTapSignPresenter {
        void initSns();

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void resetFragment(Fragment fragment);

        void signIn(SNSPlatform platform, Fragment fragment);

        void signIn(SNSPlatform platform, Activity activity);

        void verifyAccountStatus(LoginParam loginParam);

        void onDestroy();
    }

    /** Signs in with one given SNS platform from a blank host page. */
    interface SNSSingleSignPresenter {
        void initSns(SNSPlatform platform);

        void signIn(SNSPlatform platform, Activity activity);

        void onActivityResult(SNSPlatform platform, int requestCode, int resultCode, Intent data);

        void onDestroy();
    }
}
