/*
 * Declares the two halves of the login pages' social sign-in: a viewer that the page implements
 * and a presenter that the page calls. For each sign-in entry point the presenter takes either a
 * Fragment or an Activity as host. Its email, SMS-support and country-code requests have matching
 * viewer methods that carry their results back. Agreement lookups answer through a separate
 * InfoCallback instead.
 */
package android.alibaba.member.contract;

import android.alibaba.member.data.AgreementInfo;
import android.alibaba.member.data.AgreementScreenType;
import android.alibaba.member.data.EmailVerifyResult;
import android.alibaba.member.sdk.pojo.CountryCodeInfo;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.taobao.android.sns4android.OauthOnClickListener;
import com.taobao.android.sns4android.SNSPlatform;

import java.util.ArrayList;

/**
 * The login pages' social sign-in: the page (viewer) and the presenter that signs in through the
 * SNS channels, checks emails and countries and loads the agreements.
 */
public interface SnsSignContract {

    interface SnsSignViewer {
        Lifecycle getLifecycle();

        TrackMap getTrackExtra();

        boolean isActive();

        boolean isAdded();

        void showLoading();

        void dismissLoading();

        /**
         * isPhone tells whether the checked input was a phone number rather than an email, the
         * same choice verifyEmailOrPhone takes as isPhoneLogin.
         */
        void verifyEmailSuccess(EmailVerifyResult result, boolean isPhone);

        void verifyEmailFail(boolean isPhone);

        void checkSupportSmsLogin(CountryCodeInfo countryCodeInfo, boolean supportSmsLogin);

        void loadCountryAreaCodeFinished(ArrayList<CountryCodeInfo> countryCodeInfos, boolean showProcess);

        void showHelpCenterDialog(String message, String accountName);

        void onDestroy();
    }

    interface SnsSignPresenter {
        OauthOnClickListener createOauthClickListener(Fragment fragment);

        OauthOnClickListener createOauthClickListener(Activity activity);

        void signIn(SNSPlatform snsPlatform, Fragment fragment);

        void signIn(SNSPlatform snsPlatform, Activity activity);

        void registerSnsLoginResultCallback();

        void unRegisterSnsLoginResultCallback();

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void initSns();

        /**
         * Answers through the given InfoCallback rather than through the viewer; type carries the
         * scene as its screenType, for example LOGIN gives "login".
         */
        void queryAgreementInfo(Activity activity, AgreementScreenType type, String countryCode, InfoCallback callback);

        void verifyEmailOrPhone(String input, String countryCode, boolean isPhoneLogin, boolean needShowLoading);

        void checkSupportSmsLogin();

        /**
         * Overload of checkSupportSmsLogin() that names the host Activity and the country code to
         * check.
         */
        void checkSupportSmsLogin(Activity activity, String countryCode);

        void verifyAccountStatus(String snsAccountOperateToken);

        void loadCountryAreaCode(boolean needShowLoading);
    }

    interface InfoCallback {
        void onCallback(AgreementInfo info);
    }
}
