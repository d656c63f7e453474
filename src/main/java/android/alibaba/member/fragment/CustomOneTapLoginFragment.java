package android.alibaba.member.fragment;

import com.ali.user.mobile.login.ui.OneTapLoginFragment;

/**
 * The app's one-tap login page: the login SDK's Google one-tap fragment, named in the login
 * appearance (MemberInterfaceImpl.initLoginAppearance) so the login activity opens it.
 */
public class CustomOneTapLoginFragment extends OneTapLoginFragment {
}
