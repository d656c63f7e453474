/*
 * Binds the views of the fragment_custom_sms_login_layout layout to typed final fields, so callers
 * reach each widget without repeated lookups. A caller either inflates the layout through one of
 * the inflate methods, which always end in bind, or passes an already inflated root straight to
 * bind. bind looks up each required child by resource ID in a fixed order and wraps two included
 * checkbox views in nested PrivacyCheckboxBinding objects. It then hands everything to the
 * constructor, and if any lookup yields null it throws instead of returning a partial binding.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.WorkaroundAppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.graphics.resizelayout.ResizeScrollLayout;
import com.alibaba.intl.android.material.autocomplete.AutoCompleteView;
import com.alibaba.intl.android.nirvanacoredpl.control.ButtonDPL;
import com.taobao.android.sns4android.widget.SNSWidget;

public final class CustomSmsLoginLayoutBinding implements ViewBinding {
    /**
     * Root of the inflated layout. bind casts the given root view to ResizeScrollLayout, so a
     * layout with another root type fails with ClassCastException.
     */
    @NonNull
    public final ResizeScrollLayout rootView;

    /**
     * Each view field from here on is filled by bind from a findChildViewById lookup with a
     * matching ID, and is non-null once the binding exists.
     */
    @NonNull
    public final ImageView clearIcon;

    @NonNull
    public final WorkaroundAppCompatEditText accountInput;

    @NonNull
    public final TextView codeErrorTip;

    /**
     * Same object as rootView: bind assigns both from one cast, so this is not a separate child
     * found by ID.
     */
    @NonNull
    public final ResizeScrollLayout scrollLayout;

    @NonNull
    public final ImageView accountPopupIcon;

    @NonNull
    public final LinearLayout accountPopupLayout;

    @NonNull
    public final TextView mobileErrorTip;

    @NonNull
    public final ButtonDPL signInButton;

    @NonNull
    public final Spinner countrySpinner;

    @NonNull
    public final TextView toEmailRegText;

    @NonNull
    public final TextView toPasswordText;

    @NonNull
    public final TextView regionText;

    @NonNull
    public final AppCompatEditText smsCodeInput;

    @NonNull
    public final TextView smsLoginTipText;

    @NonNull
    public final TextView smsSignupLoginText;

    @NonNull
    public final SNSWidget snsWidget;

    @NonNull
    public final TextView verifyCodeButton;

    @NonNull
    public final TextView countryChooserLabel;

    @NonNull
    public final AutoCompleteView accountHistoryView;

    @NonNull
    public final RelativeLayout accountLayout;

    /**
     * Nested binding built by PrivacyCheckboxBinding.bind over the view with ID
     * id_privacy_agreement_checkbox, so that view's children are reached through this object.
     */
    @NonNull
    public final PrivacyCheckboxBinding privacyCheckbox;

    /**
     * Second nested binding of the same type, over the view with ID
     * id_privacy_agreement_id_checkbox; the two share a class but not their views.
     */
    @NonNull
    public final PrivacyCheckboxBinding privacyIdCheckbox;

    /**
     * Stores the given references as they are, with no null checks or lookups; bind is the path
     * that checks every view before it calls this.
     */
    public CustomSmsLoginLayoutBinding(@NonNull ResizeScrollLayout rootView,
                                       @NonNull ImageView clearIcon,
                                       @NonNull WorkaroundAppCompatEditText accountInput,
                                       @NonNull TextView codeErrorTip,
                                       @NonNull ResizeScrollLayout scrollLayout,
                                       @NonNull ImageView accountPopupIcon,
                                       @NonNull LinearLayout accountPopupLayout,
                                       @NonNull TextView mobileErrorTip,
                                       @NonNull ButtonDPL signInButton,
                                       @NonNull Spinner countrySpinner,
                                       @NonNull TextView toEmailRegText,
                                       @NonNull TextView toPasswordText,
                                       @NonNull TextView regionText,
                                       @NonNull AppCompatEditText smsCodeInput,
                                       @NonNull TextView smsLoginTipText,
                                       @NonNull TextView smsSignupLoginText,
                                       @NonNull SNSWidget snsWidget,
                                       @NonNull TextView verifyCodeButton,
                                       @NonNull TextView countryChooserLabel,
                                       @NonNull AutoCompleteView accountHistoryView,
                                       @NonNull RelativeLayout accountLayout,
                                       @NonNull PrivacyCheckboxBinding privacyCheckbox,
                                       @NonNull PrivacyCheckboxBinding privacyIdCheckbox) {
        this.rootView = rootView;
        this.clearIcon = clearIcon;
        this.accountInput = accountInput;
        this.codeErrorTip = codeErrorTip;
        this.scrollLayout = scrollLayout;
        this.accountPopupIcon = accountPopupIcon;
        this.accountPopupLayout = accountPopupLayout;
        this.mobileErrorTip = mobileErrorTip;
        this.signInButton = signInButton;
        this.countrySpinner = countrySpinner;
        this.toEmailRegText = toEmailRegText;
        this.toPasswordText = toPasswordText;
        this.regionText = regionText;
        this.smsCodeInput = smsCodeInput;
        this.smsLoginTipText = smsLoginTipText;
        this.smsSignupLoginText = smsSignupLoginText;
        this.snsWidget = snsWidget;
        this.verifyCodeButton = verifyCodeButton;
        this.countryChooserLabel = countryChooserLabel;
        this.accountHistoryView = accountHistoryView;
        this.accountLayout = accountLayout;
        this.privacyCheckbox = privacyCheckbox;
        this.privacyIdCheckbox = privacyIdCheckbox;
    }

    @Override
    @NonNull
    public ResizeScrollLayout getRoot() {
        // Returns the same ResizeScrollLayout that bind received, as the ViewBinding root.
        return rootView;
    }

    @NonNull
    public static CustomSmsLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomSmsLoginLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes parent to the inflater but always with attachToRoot false, so the parent only
        // supplies layout params. When attachToParent is true the root is added with addView
        // afterwards, and either way it goes through bind, which throws if a required child is
        // missing.
        View root = inflater.inflate(R.layout.fragment_custom_sms_login_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomSmsLoginLayoutBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so after a break it still names the view that
        // was not found.
        int id;
        missingId:
        {
            // Order matters only for the error: if two views are missing, the message names
            // whichever is checked first, starting here with the clear icon.
            id = R.id.aliuser_id_account_clear_frag_member_signin_iv;
            ImageView clearIcon = ViewBindings.findChildViewById(rootView, id);
            if (clearIcon == null) {
                break missingId;
            }

            id = R.id.aliuser_id_account_frag_member_signin_et;
            WorkaroundAppCompatEditText accountInput = ViewBindings.findChildViewById(rootView, id);
            if (accountInput == null) {
                break missingId;
            }

            id = R.id.aliuser_id_code_error_tip;
            TextView codeErrorTip = ViewBindings.findChildViewById(rootView, id);
            if (codeErrorTip == null) {
                break missingId;
            }

            // The root itself serves as scrollLayout; this cast needs no ID lookup and leaves id
            // at the previous value.
            ResizeScrollLayout scrollLayout = (ResizeScrollLayout) rootView;
            id = R.id.aliuser_id_iv_ctrl_account_popup;
            ImageView accountPopupIcon = ViewBindings.findChildViewById(rootView, id);
            if (accountPopupIcon == null) {
                break missingId;
            }

            id = R.id.aliuser_id_iv_ctrl_account_popup_layout;
            LinearLayout accountPopupLayout = ViewBindings.findChildViewById(rootView, id);
            if (accountPopupLayout == null) {
                break missingId;
            }

            id = R.id.aliuser_id_mobile_error_tip;
            TextView mobileErrorTip = ViewBindings.findChildViewById(rootView, id);
            if (mobileErrorTip == null) {
                break missingId;
            }

            id = R.id.aliuser_id_sign_frag_member_signin_btn;
            ButtonDPL signInButton = ViewBindings.findChildViewById(rootView, id);
            if (signInButton == null) {
                break missingId;
            }

            id = R.id.aliuser_id_spinner_ctrl_account_popup;
            // The view at this popup-control ID is typed as Spinner, so the layout must declare a
            // Spinner or a subclass there, or the assignment fails with ClassCastException.
            Spinner countrySpinner = ViewBindings.findChildViewById(rootView, id);
            if (countrySpinner == null) {
                break missingId;
            }

            id = R.id.aliuser_id_to_email_reg_tv;
            TextView toEmailRegText = ViewBindings.findChildViewById(rootView, id);
            if (toEmailRegText == null) {
                break missingId;
            }

            id = R.id.aliuser_id_to_password_member_signin_tv;
            TextView toPasswordText = ViewBindings.findChildViewById(rootView, id);
            if (toPasswordText == null) {
                break missingId;
            }

            id = R.id.aliuser_region_tv;
            TextView regionText = ViewBindings.findChildViewById(rootView, id);
            if (regionText == null) {
                break missingId;
            }

            id = R.id.aliuser_sms_code_et;
            AppCompatEditText smsCodeInput = ViewBindings.findChildViewById(rootView, id);
            if (smsCodeInput == null) {
                break missingId;
            }

            id = R.id.aliuser_sms_login_for_free_tip_tv;
            TextView smsLoginTipText = ViewBindings.findChildViewById(rootView, id);
            if (smsLoginTipText == null) {
                break missingId;
            }

            id = R.id.aliuser_sms_signup_login_tv;
            TextView smsSignupLoginText = ViewBindings.findChildViewById(rootView, id);
            if (smsSignupLoginText == null) {
                break missingId;
            }

            id = R.id.aliuser_sns_widget;
            SNSWidget snsWidget = ViewBindings.findChildViewById(rootView, id);
            if (snsWidget == null) {
                break missingId;
            }

            id = R.id.aliuser_verify_code_get;
            TextView verifyCodeButton = ViewBindings.findChildViewById(rootView, id);
            if (verifyCodeButton == null) {
                break missingId;
            }

            id = R.id.country_chooser_label;
            TextView countryChooserLabel = ViewBindings.findChildViewById(rootView, id);
            if (countryChooserLabel == null) {
                break missingId;
            }

            id = R.id.id_aliuser_history_accounty;
            AutoCompleteView accountHistoryView = ViewBindings.findChildViewById(rootView, id);
            if (accountHistoryView == null) {
                break missingId;
            }

            id = R.id.id_layout_account_frag_member_signin;
            RelativeLayout accountLayout = ViewBindings.findChildViewById(rootView, id);
            if (accountLayout == null) {
                break missingId;
            }

            id = R.id.id_privacy_agreement_checkbox;
            // Included privacy views are first found as a plain View and only then wrapped by
            // PrivacyCheckboxBinding.bind into a nested binding.
            View privacyCheckboxView = ViewBindings.findChildViewById(rootView, id);
            if (privacyCheckboxView == null) {
                break missingId;
            }
            PrivacyCheckboxBinding privacyCheckbox = PrivacyCheckboxBinding.bind(privacyCheckboxView);

            id = R.id.id_privacy_agreement_id_checkbox;
            // Same pattern for the second privacy view, which is found by a different ID under the
            // same root.
            View privacyIdCheckboxView = ViewBindings.findChildViewById(rootView, id);
            if (privacyIdCheckboxView == null) {
                break missingId;
            }
            PrivacyCheckboxBinding privacyIdCheckbox = PrivacyCheckboxBinding.bind(privacyIdCheckboxView);

            // Reached only when every lookup succeeded. rootView is cast again here and is also
            // passed as scrollLayout, so both fields hold one object.
            return new CustomSmsLoginLayoutBinding((ResizeScrollLayout) rootView, clearIcon, accountInput,
                    codeErrorTip, scrollLayout, accountPopupIcon, accountPopupLayout, mobileErrorTip,
                    signInButton, countrySpinner, toEmailRegText, toPasswordText, regionText,
                    smsCodeInput, smsLoginTipText, smsSignupLoginText, snsWidget, verifyCodeButton,
                    countryChooserLabel, accountHistoryView, accountLayout, privacyCheckbox, privacyIdCheckbox);
        }
        // Reached only through a break, with id holding the missing view's resource ID;
        // getResourceName turns it into a readable package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Fails fast with NullPointerException instead of returning a binding whose non-null
        // fields could be null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
