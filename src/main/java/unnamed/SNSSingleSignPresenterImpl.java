package unnamed;

import android.alibaba.member.MemberManager;
import android.alibaba.member.contract.OneTapSignContract;
import android.alibaba.member.options.SNSSignInOption;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.taobao.android.sns4android.SNSAuth;
import com.taobao.android.sns4android.SNSPlatform;

/**
 * Signs in with one SNS platform for a blank host page (SNSLoginBlankActivity). The platform is set
 * up as the login guide's presenter sets it up: Google only while Google sign-in is on and the
 * app's sign-in options give it an app id, the others without one. The sign-in and the page
 * results go through SNSAuth, whose login ends in the login broadcasts the host page waits for.
 */
public class SNSSingleSignPresenterImpl implements OneTapSignContract.SNSSingleSignPresenter {

    @Override
    public void initSns(SNSPlatform platform) {
        if (platform == null) {
            return;
        }
        if (SNSAuth.isGoogle(platform)) {
            SNSSignInOption option = MemberManager.getSnsSignInOption();
            SNSSignInOption.PlatformConfig config = option == null ? null : option.getSnsPlatform(platform);
            if (LoginFlags.isGoogleSnsEnabled && config != null && !TextUtils.isEmpty(config.getAppId())) {
                SNSAuth.init(platform, config.getAppId(), null);
            }
            return;
        }
        SNSAuth.init(platform, null, null);
    }

    @Override
    public void signIn(SNSPlatform platform, Activity activity) {
        if (platform != null) {
            SNSAuth.signIn(platform, activity, true);
        }
    }

    @Override
    public void onActivityResult(SNSPlatform platform, int requestCode, int resultCode, Intent data) {
        SNSAuth.onActivityResult(platform, requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // SNSAuth keeps no listener of this presenter; the host page unregisters its receivers.
    }
}
