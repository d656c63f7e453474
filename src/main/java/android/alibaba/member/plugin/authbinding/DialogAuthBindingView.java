/*
 * A dialog body view for account binding. It shows a content text with the user's email filled in,
 * two checkboxes (agreement and sync) and a warning line that callers show or hide. Every
 * constructor calls init, which inflates the layout, resolves the child views and builds clickable
 * spans over the agreement and sync texts; each span opens its terms page through the router.
 * Checkbox clicks are handled here: the box is toggled and its new state is reported to
 * AuthBindingEvents. Callers read the states through the isChecked accessors.
 */
package android.alibaba.member.plugin.authbinding;

import android.alibaba.member.base.MemberInterface;
import android.content.Context;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.checkbox.DPLCheckBox;

import unnamed.AgreementLinks;
import unnamed.AuthBindingEvents;

public class DialogAuthBindingView extends LinearLayout implements View.OnClickListener {

    private TextView contentTextView;
    private TextView agreementTextView;
    private TextView tvSync;
    private TextView warningTextView;
    private DPLCheckBox checkboxAgreement;
    private DPLCheckBox checkboxSync;


    public DialogAuthBindingView(Context context) {
        super(context);
        init();
    }

    public DialogAuthBindingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialogAuthBindingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DialogAuthBindingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @NonNull
    private SpannableString getSyncProtocolSpan() {
        String clickText = getContext().getString(R.string.accio_dialog_auth_sync_click);
        String result = getContext().getString(R.string.accio_dialog_auth_sync_terms)
                .replace("{{0}}", clickText);
        SpannableString spannableString = new SpannableString(result);
        int start = result.indexOf(clickText);
        int end = start + clickText.length();

        // Sync click
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                RouteConfig.getInstance().getRouter().jumpPage(
                        getContext(),
                        "https://terms.cdn.example/legal-agreement/terms/user_authorization_agreement/20250307164759754/20250307164759754.html"
                );
            }

            @Override
            public void updateDrawState(@NonNull TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.accio_on_secondary));
                paint.setUnderlineText(true);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * The fields are assigned only here, so every getter and the show/hide methods rely on init
     * having run from the constructor.
     */
    private void init() {
        inflate(getContext(), R.layout.dialog_auth_binding, this);
        contentTextView = findViewById(R.id.tv_content);
        // Replaces {{0}} in the inflated content text with the signed-in user's email before it is
        // shown.
        contentTextView.setText(replaceEmailForDialogContent(contentTextView.getText().toString()));
        agreementTextView = findViewById(R.id.tv_agreement);
        tvSync = findViewById(R.id.tv_sync);
        warningTextView = findViewById(R.id.tv_agreement_warn);
        checkboxAgreement = findViewById(R.id.checkbox_agreement);
        // Both checkboxes send their clicks to this view's onClick, which does the toggling
        // itself.
        checkboxAgreement.setOnClickListener(this);
        checkboxSync = findViewById(R.id.checkbox_sync);
        checkboxSync.setOnClickListener(this);
        initTextSpan();
    }

    private void initTextSpan() {
        // Fills {{0}} with the membership phrase and {{1}} with the privacy phrase, then locates
        // each phrase in the final string to mark it clickable. Because both positions are
        // searched in the fully substituted text, the span ranges stay correct whatever order the
        // placeholders have in the template.
        String result = getContext().getString(R.string.accio_dialog_auth_binding_terms);
        String clickableTextMembership = getContext().getString(R.string.Ali_reg_gdpr_agreement_membership);
        String clickableTextPrivacy = getContext().getString(R.string.privacy_policy);
        result = result.replace("{{0}}", clickableTextMembership)
                .replace("{{1}}", clickableTextPrivacy);

        // Membership Agreement
        SpannableString spannableString = new SpannableString(result);
        int start = result.indexOf(clickableTextMembership);
        int end = start + clickableTextMembership.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                RouteConfig.getInstance().getRouter().jumpPage(
                        getContext(),
                        "https://rules.marketplace.example/center?spm=a2700.product_home_fy25.home_header.99.2ce267afN90hDO&type=detail&ruleId=2042&cId=1303#/rule/detail?cId=1303&ruleId=2042"
                );
            }

            @Override
            public void updateDrawState(@NonNull TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.accio_on_secondary));
                paint.setUnderlineText(true);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Privacy policy
        start = result.indexOf(clickableTextPrivacy);
        end = start + clickableTextPrivacy.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                RouteConfig.getInstance().getRouter().jumpPage(getContext(), AgreementLinks.getPrivacyPolicyUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.accio_on_secondary));
                paint.setUnderlineText(true);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        agreementTextView.setText(spannableString);
        // LinkMovementMethod is what delivers taps to each ClickableSpan's onClick; without it the
        // spans would render but never respond.
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        tvSync.setText(getSyncProtocolSpan());
        tvSync.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private String replaceEmailForDialogContent(String text) {
        String email = MemberInterface.getInstance().getUserEmail();
        // String.replace swaps every {{0}} occurrence, not only the first.
        return text.replace("{{0}}", email);
    }

    public DPLCheckBox getCheckboxAgreement() {
        return checkboxAgreement;
    }

    public DPLCheckBox getCheckboxSync() {
        return checkboxSync;
    }

    public void hideAgreementWarning() {
        warningTextView.setVisibility(GONE);
    }

    public boolean isAgreementChecked() {
        return checkboxAgreement.isChecked();
    }


    public boolean isSyncChecked() {
        return checkboxSync.isChecked();
    }

    @Override
    public void onClick(View view) {
        // The box is toggled explicitly here, and the state reported to AuthBindingEvents is the
        // one after the toggle.
        if (view.getId() == R.id.checkbox_agreement) {
            checkboxAgreement.toggle();
            AuthBindingEvents.onAgreementChecked(checkboxAgreement.isChecked());
        } else if (view.getId() == R.id.checkbox_sync) {
            checkboxSync.toggle();
            AuthBindingEvents.onSyncChecked(checkboxSync.isChecked());
        }
    }

    public void showAgreementWarning() {
        warningTextView.setVisibility(VISIBLE);
    }

}
