/*
 * Gives typed access to the children of the login-by-code layout so callers skip repeated lookups.
 * Either inflate method inflates the layout and hands the root to bind, or a caller passes an
 * already inflated root to bind directly. bind looks up each child by resource id in a fixed order
 * and builds the binding only if all are found; the first absent one stops the lookup and raises
 * an exception naming its id. The binding only holds references and never changes a view.
 */
package unnamed;

import android.alibaba.member.view.LoginCodeInputView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.WorkaroundAppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.nirvanacoredpl.control.ButtonDPL;

/**
 * All fields are final and set once by the constructor; because bind never constructs with a
 * missing view, every field it fills is non-null.
 */
public final class LoginByCodeBinding implements ViewBinding {
    /**
     * The layout root itself, returned by getRoot; bind casts the given root to LinearLayout to
     * fill it.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Each field uses the view class the layout must declare for its id; a different class makes
     * the typed assignment in bind throw ClassCastException.
     */
    @NonNull
    public final ButtonDPL aliuserIdAccountEmailSendCodeBtn;

    @NonNull
    public final WorkaroundAppCompatEditText aliuserIdAccountEmailWithCode;

    @NonNull
    public final TextView aliuserIdAccountPhoneCountryCode;

    @NonNull
    public final View codeFlexSpacer;

    @NonNull
    public final LinearLayout codeIdentifierDisplay;

    @NonNull
    public final LoginCodeInputView codeInputRow;

    @NonNull
    public final EditText etVerificationCode;

    @NonNull
    public final LinearLayout identifierInputRow;

    @NonNull
    public final ImageView ivIdentifierClear;

    @NonNull
    public final LinearLayout sendCodeLayout;

    @NonNull
    public final TextView tvCodeCountdown;

    @NonNull
    public final TextView tvCodeIdentifier;

    @NonNull
    public final TextView tvCodeOtherWays;

    @NonNull
    public final TextView tvCodeSentLabel;

    @NonNull
    public final TextView tvSignInWithPassword;

    @NonNull
    public final View vIdentifierDivider;

    @NonNull
    public final LinearLayout verifyCodeLayout;

    /**
     * Stores the views as given, with no lookup or null check; bind is the caller that resolves
     * and checks them first.
     */
    public LoginByCodeBinding(@NonNull LinearLayout rootView,
            @NonNull ButtonDPL aliuserIdAccountEmailSendCodeBtn,
            @NonNull WorkaroundAppCompatEditText aliuserIdAccountEmailWithCode,
            @NonNull TextView aliuserIdAccountPhoneCountryCode, @NonNull View codeFlexSpacer,
            @NonNull LinearLayout codeIdentifierDisplay,
            @NonNull LoginCodeInputView codeInputRow, @NonNull EditText etVerificationCode,
            @NonNull LinearLayout identifierInputRow, @NonNull ImageView ivIdentifierClear,
            @NonNull LinearLayout sendCodeLayout, @NonNull TextView tvCodeCountdown,
            @NonNull TextView tvCodeIdentifier, @NonNull TextView tvCodeOtherWays,
            @NonNull TextView tvCodeSentLabel, @NonNull TextView tvSignInWithPassword,
            @NonNull View vIdentifierDivider, @NonNull LinearLayout verifyCodeLayout) {
        this.rootView = rootView;
        this.aliuserIdAccountEmailSendCodeBtn = aliuserIdAccountEmailSendCodeBtn;
        this.aliuserIdAccountEmailWithCode = aliuserIdAccountEmailWithCode;
        this.aliuserIdAccountPhoneCountryCode = aliuserIdAccountPhoneCountryCode;
        this.codeFlexSpacer = codeFlexSpacer;
        this.codeIdentifierDisplay = codeIdentifierDisplay;
        this.codeInputRow = codeInputRow;
        this.etVerificationCode = etVerificationCode;
        this.identifierInputRow = identifierInputRow;
        this.ivIdentifierClear = ivIdentifierClear;
        this.sendCodeLayout = sendCodeLayout;
        this.tvCodeCountdown = tvCodeCountdown;
        this.tvCodeIdentifier = tvCodeIdentifier;
        this.tvCodeOtherWays = tvCodeOtherWays;
        this.tvCodeSentLabel = tvCodeSentLabel;
        this.tvSignInWithPassword = tvSignInWithPassword;
        this.vIdentifierDivider = vIdentifierDivider;
        this.verifyCodeLayout = verifyCodeLayout;
    }

    /**
     * Required by ViewBinding; returns the root this binding was built from, not a new view.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so nothing is attached and the root's layout parameters are not
     * generated from a container.
     */
    @NonNull
    public static LoginByCodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginByCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate's return value the layout root itself rather than the
        // parent, which is what bind expects; a non-null parent still supplies layout parameters.
        View root = inflater.inflate(R.layout.login_by_code_layout, parent, false);
        // Attachment is done by hand afterwards; with attachToParent true, parent must be non-null
        // or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves the children in field order, storing each id in id before its lookup, so on failure
     * id holds the first id not found; e.g. if only tv_code_countdown is absent, the ten earlier
     * lookups pass and the exception names that id.
     */
    @NonNull
    public static LoginByCodeBinding bind(@NonNull View rootView) {
        // id keeps the last looked-up view id so a missing view can be reported by name.
        int id;
        // The labeled block is the single failure exit: every break skips the constructor call and
        // falls through to the error report after the block.
        missingId: {
            id = R.id.aliuser_id_account_email_send_code_btn;
            // findChildViewById returns null when no view under the root has this id; that null is
            // the only failure signal checked.
            ButtonDPL aliuserIdAccountEmailSendCodeBtn = ViewBindings.findChildViewById(rootView, id);
            if (aliuserIdAccountEmailSendCodeBtn == null) {
                break missingId;
            }

            id = R.id.aliuser_id_account_email_with_code;
            WorkaroundAppCompatEditText aliuserIdAccountEmailWithCode = ViewBindings.findChildViewById(rootView, id);
            if (aliuserIdAccountEmailWithCode == null) {
                break missingId;
            }

            id = R.id.aliuser_id_account_phone_country_code;
            TextView aliuserIdAccountPhoneCountryCode = ViewBindings.findChildViewById(rootView, id);
            if (aliuserIdAccountPhoneCountryCode == null) {
                break missingId;
            }

            id = R.id.code_flex_spacer;
            View codeFlexSpacer = ViewBindings.findChildViewById(rootView, id);
            if (codeFlexSpacer == null) {
                break missingId;
            }

            id = R.id.code_identifier_display;
            LinearLayout codeIdentifierDisplay = ViewBindings.findChildViewById(rootView, id);
            if (codeIdentifierDisplay == null) {
                break missingId;
            }

            id = R.id.code_input_row;
            LoginCodeInputView codeInputRow = ViewBindings.findChildViewById(rootView, id);
            if (codeInputRow == null) {
                break missingId;
            }

            id = R.id.et_verification_code;
            EditText etVerificationCode = ViewBindings.findChildViewById(rootView, id);
            if (etVerificationCode == null) {
                break missingId;
            }

            id = R.id.identifier_input_row;
            LinearLayout identifierInputRow = ViewBindings.findChildViewById(rootView, id);
            if (identifierInputRow == null) {
                break missingId;
            }

            id = R.id.iv_identifier_clear;
            ImageView ivIdentifierClear = ViewBindings.findChildViewById(rootView, id);
            if (ivIdentifierClear == null) {
                break missingId;
            }

            id = R.id.send_code_layout;
            LinearLayout sendCodeLayout = ViewBindings.findChildViewById(rootView, id);
            if (sendCodeLayout == null) {
                break missingId;
            }

            id = R.id.tv_code_countdown;
            TextView tvCodeCountdown = ViewBindings.findChildViewById(rootView, id);
            if (tvCodeCountdown == null) {
                break missingId;
            }

            id = R.id.tv_code_identifier;
            TextView tvCodeIdentifier = ViewBindings.findChildViewById(rootView, id);
            if (tvCodeIdentifier == null) {
                break missingId;
            }

            id = R.id.tv_code_other_ways;
            TextView tvCodeOtherWays = ViewBindings.findChildViewById(rootView, id);
            if (tvCodeOtherWays == null) {
                break missingId;
            }

            id = R.id.tv_code_sent_label;
            TextView tvCodeSentLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvCodeSentLabel == null) {
                break missingId;
            }

            id = R.id.tv_sign_in_with_password;
            TextView tvSignInWithPassword = ViewBindings.findChildViewById(rootView, id);
            if (tvSignInWithPassword == null) {
                break missingId;
            }

            id = R.id.v_identifier_divider;
            View vIdentifierDivider = ViewBindings.findChildViewById(rootView, id);
            if (vIdentifierDivider == null) {
                break missingId;
            }

            id = R.id.verify_code_layout;
            LinearLayout verifyCodeLayout = ViewBindings.findChildViewById(rootView, id);
            if (verifyCodeLayout == null) {
                break missingId;
            }

            // Reached only when all seventeen lookups succeeded. The cast assumes the root is a
            // LinearLayout; any other root type throws ClassCastException here even with every
            // child present.
            return new LoginByCodeBinding((LinearLayout) rootView, aliuserIdAccountEmailSendCodeBtn,
                    aliuserIdAccountEmailWithCode, aliuserIdAccountPhoneCountryCode, codeFlexSpacer,
                    codeIdentifierDisplay, codeInputRow, etVerificationCode, identifierInputRow,
                    ivIdentifierClear, sendCodeLayout, tvCodeCountdown, tvCodeIdentifier,
                    tvCodeOtherWays, tvCodeSentLabel, tvSignInWithPassword, vIdentifierDivider,
                    verifyCodeLayout);
        }
        // Turns the numeric id into its full resource name, in package:type/entry form, so the
        // message names the missing view rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Any id present in this binding but absent from the inflated layout ends up here, so the
        // layout and this class must keep the same ids.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
