package android.alibaba.member.fragment;

/**
 * The app's register form for buyers outside CN (the foreign register layout of
 * CustomBaseRegFromFragment), named in the login appearance so the register activity opens it.
 */
public class CustomRegForeignFragment extends CustomBaseRegFromFragment {
}
