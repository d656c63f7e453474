/*
 * Renders a vertical list of terms rows, one checkbox beside a text with tappable links for each
 * agreement returned by an asynchronous query. updateAgreement fetches the agreements and
 * setAgreement rebuilds the rows. termsAgreements and termsCheckboxes are the shared state: each
 * checkbox is tagged with its agreement id, so isAgree and getAgreementIds can match boxes back to
 * agreements. The listener hears the overall agreed state after each rebuild and each check
 * change, and that state is true only when every required agreement is checked.
 */
package android.alibaba.member.view;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.Agreements;
import android.alibaba.member.sdk.pojo.Agreements.Agreement;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.checkbox.DPLCheckBox;

import java.util.ArrayList;
import java.util.List;

import unnamed.AgreementLinks;
import unnamed.DensityUtil;
import com.alibaba.openatm.util.MessageUtils;

public class SignUpPrivacyWidget extends LinearLayout {
    /**
     * Holds the checkboxes in row order; it is cleared and refilled together with the views in
     * setAgreement.
     */
    private final List<DPLCheckBox> termsCheckboxes;
    /**
     * Stays null until the first non-null query result arrives. While null, isAgree reports true
     * and getAgreementIds is empty.
     */
    private List<Agreement> termsAgreements;
    private OnTermsAgreeListener listener;

    public SignUpPrivacyWidget(Context context) {
        this(context, null);
    }

    /**
     * Linear search by id; it returns the first match, or null when no list is loaded or no
     * agreement matches.
     */
    private Agreement findAgreement(String id) {
        if (termsAgreements != null) {
            for (Agreement agreement : termsAgreements) {
                if (agreement.id.equals(id))
                    return agreement;
            }
        }
        return null;
    }

    @NonNull
    private SpannableString getSpannableString(String id, String text, String termsText, String policyText) {
        String membershipText = getResources().getString(R.string.free_membership_agreement);
        SpannableString spannableString;
        // The auth placeholders are replaced before the plain ones. With termsText "Terms" and
        // policyText "Policy", "Read {{terms}} and {{policy}}" becomes "Read Terms and Policy".
        String formatText = text.replace("{{auth_policy}}", policyText)
                .replace("{{auth_agreement}}", membershipText)
                .replace("{{auth_terms}}", termsText)
                .replace("{{terms}}", termsText)
                .replace("{{policy}}", policyText);
        spannableString = new SpannableString(formatText);
        // For this agreement id, the terms and policy spans open the authorization URLs instead of
        // the general ones.
        final boolean isOneClickAuth = "one_click_authorization_for_alibaba".equals(id);
        // indexOf finds only the first occurrence, so a phrase that appears twice gets a link on
        // its first copy only, and an absent phrase gets none.
        int termsIndex = spannableString.toString().indexOf(termsText);
        if (termsIndex >= 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    String url = isOneClickAuth ? AgreementLinks.getAuthTermsUrl() : AgreementLinks.getTermsUrl();
                    RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().getApplicationContext(), url);
                }
            }, termsIndex, termsIndex + termsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int policyIndex = spannableString.toString().indexOf(policyText);
        if (policyIndex >= 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    String url = isOneClickAuth ? AgreementLinks.getAuthPolicyUrl() : AgreementLinks.getPolicyUrl();
                    RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().getApplicationContext(), url);
                }
            }, policyIndex, policyIndex + policyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int agreementIndex = spannableString.toString().indexOf(membershipText);
        if (agreementIndex >= 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The membership span ignores isOneClickAuth and always opens this one fixed
                    // rules page.
                    String url = "https://rules.example/rule/detail?cId=1303&ruleId=2042";
                    RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().getApplicationContext(), url);
                }
            }, agreementIndex, agreementIndex + membershipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private void setAgreement(Agreements agreements) {
        // A null result keeps the existing rows and state and does not notify the listener.
        if (null != agreements) {
            termsAgreements = agreements.agreementList;
            // Views and checkboxes are cleared together so row positions and termsCheckboxes stay
            // in step.
            removeAllViews();
            termsCheckboxes.clear();
            List<Agreement> agreementList = agreements.agreementList;
            if (null != agreementList && !agreementList.isEmpty()) {
                for (Agreement agreement : agreements.agreementList) {
                    LinearLayout layout = new LinearLayout(getContext());
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = DensityUtil.dp2px(20);
                    layout.setLayoutParams(layoutParams);
                    layout.setOrientation(HORIZONTAL);

                    DPLCheckBox checkBox = new DPLCheckBox(getContext());
                    checkBox.setOnCheckedChangeListener(new DPLCheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(DPLCheckBox dplCheckBox, boolean checked) {
                            // The whole list is re-evaluated on every change, not just this box,
                            // so the listener always receives the combined state.
                            boolean isAgree = isAgree();
                            isAgreed = isAgree;
                            if (listener != null) {
                                listener.onTermsAgreeChanged(isAgree);
                            }
                        }

                        @Override
                        public void onPartialCheckedChanged(DPLCheckBox dplCheckBox, boolean checked) {
                        }
                    });
                    LayoutParams checkboxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    checkboxParams.gravity = Gravity.TOP;
                    checkBox.setLayoutParams(checkboxParams);
                    // The tag carries the agreement id that findAgreement and getAgreementIds read
                    // back.
                    checkBox.setTag(agreement.id);
                    checkBox.setChecked(agreement.defaultCheck);

                    TextView textView = new TextView(getContext());
                    ViewGroup.MarginLayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    textView.setPadding(0, 0, 0, 0);
                    layoutParams1.setMarginStart(DensityUtil.dp2px(10));
                    textView.setLayoutParams(layoutParams1);
                    textView.setTextColor(getResources().getColor(R.color.accio_on_secondary));
                    textView.setLinkTextColor(getResources().getColor(R.color.accio_on_secondary));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // The body text comes from a message key per agreement; the link phrases come
                    // from fixed string resources shared by every row.
                    String text = MessageUtils.getResString(getContext(), agreement.mcmsKey);
                    String termsText = getResources().getString(R.string.terms_of_use);
                    String policyText = getResources().getString(R.string.privacy_policy);

                    textView.setText(getSpannableString(agreement.id, text, termsText, policyText));
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    layout.addView(checkBox);
                    layout.addView(textView);
                    addView(layout);
                    termsCheckboxes.add(checkBox);
                }
            }
            // Sent once after the rebuild; an empty list yields true, because there is no required
            // box left unchecked.
            isAgreed = isAgree();
            if (null != listener) {
                listener.onTermsAgreeChanged(isAgreed);
            }
        }
    }

    /**
     * Returns the ids of checked boxes in display order, whether required or optional.
     */
    public List<String> getAgreementIds() {
        List<String> agreementIds = new ArrayList<>();
        if (null != termsAgreements) {
            for (DPLCheckBox dplCheckBox : termsCheckboxes) {
                String tag = (String) dplCheckBox.getTag();
                if (dplCheckBox.isChecked()) {
                    agreementIds.add(tag);
                }
            }
        }
        return agreementIds;
    }

    /**
     * A box whose tag matches no agreement is skipped, and unchecked optional agreements do not
     * block. Only a required, unchecked one gives false.
     */
    public boolean isAgree() {
        if (null == termsAgreements)
            return true;
        for (DPLCheckBox dplCheckBox : termsCheckboxes) {
            Agreement agreement = findAgreement((String) dplCheckBox.getTag());
            if (null != agreement && agreement.required && !dplCheckBox.isChecked()) {
                return false;
            }
        }
        return true;
    }

    public void setOnTermAgreedListener(OnTermsAgreeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts true, matching isAgree before anything is loaded, and is reset on each check change
     * and rebuild.
     */
    private boolean isAgreed = true;

    public void updateAgreement(String extendParams) {
        // Null or empty params send no query and leave the current rows unchanged.
        if (TextUtils.isEmpty(extendParams)) {
            return;
        }
        // The query runs as a background job, and the success callback passes the result to
        // setAgreement to rebuild the rows.
        TaskFactory.forJob(() -> BizMember.getInstance().queryAgreements(extendParams))
                .success(new Success<Agreements>() {
                    @Override
                    public void result(Agreements result) {
                        setAgreement(result);
                    }
                }).error(new android.nirvana.core.async.contracts.Error() {
                    @Override
                    public void error(Exception ex) {

                    }
                }).fire();
    }

    public SignUpPrivacyWidget(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so every instance gets an empty checkbox list and a
     * vertical orientation.
     */
    public SignUpPrivacyWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        termsCheckboxes = new ArrayList<>();
        termsAgreements = null;
        setOrientation(VERTICAL);
    }

    public interface OnTermsAgreeListener {
        void onTermsAgreeChanged(boolean isAgreed);
    }
}
