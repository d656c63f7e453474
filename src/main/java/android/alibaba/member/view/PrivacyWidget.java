/*
 * A login-screen view that shows agreement text with tappable links, an auth agreement checkbox
 * and optional consent rows, and holds a login action back until the agreements are accepted.
 * Construction inflates the layout and builds either the CN statement or a merged two-part text;
 * after the first layout pass, text longer than two lines is cut down and given a "more" link.
 * Callers then use prepareForLoginAgreementQuery to render from the entity last saved on disk, and
 * configureWithLoginAgreementEntity once a fresh entity arrives. The stored loginAgreementEntity
 * then decides which path runAfterAgreementAccepted, isComplianceAgreementUnchecked and
 * getAgreementIds take. fullAgreementText and isExpanded are shared between the text builders and
 * the collapse logic.
 */
package android.alibaba.member.view;

import android.alibaba.member.login.agreement.LoginAgreementDialogFragment;
import android.alibaba.member.login.agreement.LoginAgreementEntity;
import android.alibaba.member.login.agreement.LoginAgreementManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.galnetra.android.checkbox.AccioDplCheckBox;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.orange.OrangeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AgreementIdResolver;
import unnamed.AgreementItem;
import unnamed.AgreementLinks;
import unnamed.DplLogger;
import unnamed.LoginAgreementTracker;

public class PrivacyWidget extends LinearLayout {
    private static final String LOG_TAG = "loginAgreement-log";
    private static final int MAX_LINES_COLLAPSED = 2;

    private AccioDplCheckBox alibabaAuthAgreementCheckbox;
    private TextView mergedAgreementText;
    private LinearLayout optionalCheckboxContainer;

    private LoginAgreementEntity loginAgreementEntity;
    /**
     * Set once the user taps "more". It is reset to false only when rebuildAgreementTextWithItems
     * schedules a new collapse.
     */
    private boolean isExpanded = false;
    /**
     * The uncollapsed text with all link spans. checkAndAddMoreSuffix and expandAgreement restore
     * or slice this, so every builder that sets new text must also assign it.
     */
    private CharSequence fullAgreementText;

    /**
     * Receives checkbox changes; cleared in onDetachedFromWindow, so it must be set again if the
     * view is reattached.
     */
    private OnAgreementStateChangeListener listener;

    public PrivacyWidget(@NonNull Context context) {
        this(context, null);
    }

    public PrivacyWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivacyWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with attachToRoot true adds the layout's children to this view, which is what
        // lets findViews look them up right after.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_privacy_enhanced, this, true);
        findViews();
        // The text setup runs before the compliance state is applied, so it depends only on
        // resources and the app flavor, not on checkbox state.
        setupMergedAgreementText();
        setupCheckboxListeners();
        setupComplianceInitialState();
    }

    private void findViews() {
        alibabaAuthAgreementCheckbox = findViewById(R.id.checkbox_second_agreement);
        mergedAgreementText = findViewById(R.id.text_merged_agreement);
        optionalCheckboxContainer = findViewById(R.id.optional_checkbox_container);
    }

    private void setupMergedAgreementText() {
        // The CN flavor uses a single statement and returns before the layout listener is
        // registered, so its text is never collapsed here.
        if (isCnApp()) {
            setupCnAgreementText();
            return;
        }

        String termsOfUse = getResources().getString(R.string.terms_of_use);
        String privacyPolicy = getResources().getString(R.string.privacy_policy);
        String freeMembershipAgreement = getResources().getString(R.string.free_membership_agreement);

        // The format string takes the two link labels as its arguments; the labels are then
        // searched for in the result to place their spans.
        String firstAgreementText = String.format(
                getResources().getString(R.string.terms_and_privacy_note),
                termsOfUse,
                privacyPolicy);
        SpannableStringBuilder firstAgreementSpannable = new SpannableStringBuilder(firstAgreementText);
        // Spans are placed on a builder made from the same string that is searched, so indices
        // found in firstAgreementText line up with the builder.
        setClickableSpansForText(firstAgreementSpannable, firstAgreementText, termsOfUse,
                AgreementLinks.getTermsOfUseUrl());
        setClickableSpansForText(firstAgreementSpannable, firstAgreementText, privacyPolicy,
                AgreementLinks.getPrivacyPolicyUrl());

        // Placeholders are swapped by literal replace; a placeholder missing from the resource
        // leaves that label absent, and its span is only logged as not matched.
        String secondAgreementText = getResources()
                .getString(R.string.ba_auth_signup_terms_agreement_authorization)
                .replace("{{auth_agreement}}", freeMembershipAgreement)
                .replace("{{auth_terms}}", termsOfUse)
                .replace("{{auth_policy}}", privacyPolicy);
        SpannableStringBuilder secondAgreementSpannable = new SpannableStringBuilder(secondAgreementText);
        setClickableSpansForText(secondAgreementSpannable, secondAgreementText, freeMembershipAgreement,
                "https://rules.example/rule/detail?cId=1303&ruleId=2042");

        // The terms and privacy labels appear in both parts with different URLs; each part has its
        // own builder, so the second part's matches get the auth URLs without touching the first
        // part's spans.
        setClickableSpansForText(secondAgreementSpannable, secondAgreementText, termsOfUse,
                AgreementLinks.getAuthTermsUrl());

        setClickableSpansForText(secondAgreementSpannable, secondAgreementText, privacyPolicy,
                AgreementLinks.getAuthPolicyUrl());

        // Appending Spanned text to a SpannableStringBuilder carries the spans along at shifted
        // offsets, so the merged text keeps all five link groups.
        SpannableStringBuilder mergedText = new SpannableStringBuilder();
        mergedText.append(firstAgreementSpannable);
        mergedText.append(" ");
        mergedText.append(secondAgreementSpannable);

        fullAgreementText = mergedText;
        mergedAgreementText.setText(mergedText);
        mergedAgreementText.setMovementMethod(LinkMovementMethod.getInstance());

        mergedAgreementText.setLinkTextColor(ContextCompat.getColor(getContext(),
                R.color.accio_on_secondary));

        // The line count is unknown until the TextView is laid out. The listener removes itself
        // first so the collapse runs once and its own setText does not trigger it again.
        mergedAgreementText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mergedAgreementText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                checkAndAddMoreSuffix();
            }
        });
    }

    private void setupCnAgreementText() {
        String termsText = getResources().getString(R.string.terms_of_use_cn);
        String privacyText = getResources().getString(R.string.privacy_policy_cn);
        String message = String.format(getResources().getString(R.string.login_agreement_statement_cn), termsText, privacyText);

        SpannableStringBuilder messageSpannable = new SpannableStringBuilder(message);
        setClickableSpansForText(messageSpannable, message, termsText, AgreementLinks.getTermsOfUseUrl());
        setClickableSpansForText(messageSpannable, message, privacyText, AgreementLinks.getPrivacyPolicyUrl());

        fullAgreementText = messageSpannable;
        mergedAgreementText.setText(messageSpannable);
        mergedAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
        mergedAgreementText.setLinkTextColor(ContextCompat.getColor(getContext(),
                R.color.accio_on_secondary));
    }

    /**
     * Builds the collapsed form: the whole first line, then as much of the second line as fits
     * beside "... more", with a tappable "more" that expands. It returns early and leaves the
     * current text unchanged when there is no layout yet, the text already fits in two lines, or
     * there is no full text.
     */
    private void checkAndAddMoreSuffix() {
        // After expansion, any later layout callback restores the full text instead of collapsing
        // again.
        if (isExpanded) {
            mergedAgreementText.setMaxLines(Integer.MAX_VALUE);
            mergedAgreementText.setText(fullAgreementText);
            return;
        }

        // Line offsets from this layout are used as indices into fullAgreementText, which holds
        // only as long as the TextView currently shows that text.
        Layout layout = mergedAgreementText.getLayout();
        if (layout == null) {
            return;
        }

        int lineCount = layout.getLineCount();
        if (lineCount <= MAX_LINES_COLLAPSED) {
            return;
        }

        int fullTextLength = fullAgreementText == null ? 0 : fullAgreementText.length();
        if (fullTextLength == 0) {
            return;
        }

        String moreLabel = getResources().getString(R.string.accio_ai_more);
        TextPaint paint = mergedAgreementText.getPaint();
        // The suffix is measured with the view's own paint so its width matches what is drawn.
        float ellipsisWidth = paint.measureText("... " + moreLabel);
        float availableWidth = mergedAgreementText.getWidth()
                - mergedAgreementText.getPaddingLeft() - mergedAgreementText.getPaddingRight();
        // If padding leaves no positive width, the raw view width is used so the fit test below
        // still has a bound.
        if (availableWidth <= 0) {
            availableWidth = mergedAgreementText.getWidth();
        }

        int secondLineStart = layout.getLineStart(1);
        int secondLineEnd = layout.getLineEnd(1);
        // Offsets are clamped to [0, fullTextLength] with end >= start, so subSequence below
        // cannot go out of range.
        secondLineStart = Math.max(0, secondLineStart);
        secondLineStart = Math.min(secondLineStart, fullTextLength);
        secondLineEnd = Math.max(secondLineEnd, secondLineStart);
        secondLineEnd = Math.min(secondLineEnd, fullTextLength);

        // Shorten the second line until it fits together with the "... more" suffix.
        int truncatedEnd = secondLineEnd;
        // For example, with 300px available, a 60px suffix and a second line measuring 280px,
        // characters are dropped from the end until the slice is at most 240px. If nothing fits,
        // the loop stops at secondLineStart and keeps only the first line.
        while (truncatedEnd > secondLineStart) {
            CharSequence candidate = fullAgreementText.subSequence(secondLineStart, truncatedEnd);
            float measuredWidth = paint.measureText(candidate.toString());
            if (measuredWidth + ellipsisWidth <= availableWidth) {
                break;
            }
            truncatedEnd--;
        }

        // If the cut point ends up at 0, it falls back to the second line's end, and failing that
        // to at most the first 50 characters, so the collapsed text is never empty when full text
        // exists.
        int safeTruncatedEnd = Math.max(secondLineStart, truncatedEnd);
        if (safeTruncatedEnd <= 0) {
            safeTruncatedEnd = Math.min(secondLineEnd, fullTextLength);
            if (safeTruncatedEnd <= 0) {
                safeTruncatedEnd = Math.min(50, fullTextLength);
            }
        }

        SpannableStringBuilder collapsedText = new SpannableStringBuilder();
        // Copying a range of a Spanned source keeps the link spans inside that range, so links in
        // the visible part stay tappable.
        collapsedText.append(fullAgreementText, 0, safeTruncatedEnd);
        collapsedText.append("... ");

        int moreStart = collapsedText.length();
        collapsedText.append(moreLabel);
        int moreEnd = collapsedText.length();

        // The "more" span goes only over the label, not the dots, so only the label responds to
        // taps.
        collapsedText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                expandAgreement();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(ContextCompat.getColor(getContext(),
                        R.color.accio_on_primary));
            }
        }, moreStart, moreEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mergedAgreementText.setText(collapsedText);
        // LinkMovementMethod is what routes taps to ClickableSpans; the new text would otherwise
        // not react.
        mergedAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the full text with no line limit. The flag stops the next layout callback from
     * collapsing it again.
     */
    private void expandAgreement() {
        isExpanded = true;
        mergedAgreementText.setMaxLines(Integer.MAX_VALUE);
        mergedAgreementText.setText(fullAgreementText);
        mergedAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupCheckboxListeners() {
        // Only full checked changes are forwarded; the listener is read at event time, so events
        // before it is set or after detach are dropped.
        alibabaAuthAgreementCheckbox
                .setOnCheckedChangeListener(new AccioDplCheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(AccioDplCheckBox checkbox, boolean isChecked) {
                        if (listener != null) {
                            listener.onAlibabaAuthStateChanged(isChecked);
                        }
                    }

                    @Override
                    public void onPartialCheckedChanged(AccioDplCheckBox checkbox,
                            boolean isChecked) {
                    }
                });
    }

    /**
     * Reads a remote config flag as a boolean string defaulting to "false". Any value other than
     * "true" (ignoring case) unchecks the box, and any exception leaves it as it was.
     */
    private void setInitialStates() {
        try {
            String config = OrangeConfig.getInstance().getConfig("privacy_config",
                    "one_click_authorization_for_alibaba",
                    "false");
            alibabaAuthAgreementCheckbox.setChecked(Boolean.parseBoolean(config));
        } catch (Exception e) {
        }
    }

    /**
     * In CN the box starts enabled and unchecked, so the user must opt in. Elsewhere it starts
     * disabled and checked, so the user cannot clear it.
     */
    private void setupComplianceInitialState() {
        if (isCnApp()) {
            alibabaAuthAgreementCheckbox.setDisabled(false);
            alibabaAuthAgreementCheckbox.setChecked(false, false);
            return;
        }

        alibabaAuthAgreementCheckbox.setDisabled(true);
        alibabaAuthAgreementCheckbox.setChecked(true, false);
    }

    public boolean isAlibabaAuthAgreementChecked() {
        return alibabaAuthAgreementCheckbox.isChecked();
    }

    /**
     * The auth checkbox is the only agreement this checks, so the result is the same as
     * isAlibabaAuthAgreementChecked.
     */
    public boolean areAllAgreementsChecked() {
        return isAlibabaAuthAgreementChecked();
    }

    /**
     * Decision order: with an entity that has a default-checked agreement, unchecked means the
     * modal was not yet agreed; with any other entity it is never unchecked; with no entity it is
     * unchecked only in CN when the box is clear.
     */
    public boolean isComplianceAgreementUnchecked() {
        if (loginAgreementEntity != null) {
            if (loginAgreementEntity.hasDefaultCheckedAgreement()) {
                return !LoginAgreementManager.isModalAgreed();
            }
            return false;
        }
        return isCnApp() && !isAlibabaAuthAgreementChecked();
    }

    /**
     * Resets the widget and renders from the entity saved by the last query so the screen is
     * filled before the fresh query returns. Non-CN only; configureWithLoginAgreementEntity later
     * replaces what is set here.
     */
    public void prepareForLoginAgreementQuery() {
        if (isCnApp()) {
            return;
        }

        // The disk entity is used only for rendering and is not stored, so gating and ID
        // collection stay on their no-entity paths until a fresh entity is configured.
        loginAgreementEntity = null;
        optionalCheckboxContainer.removeAllViews();
        alibabaAuthAgreementCheckbox.setVisibility(GONE);

        LoginAgreementEntity preloadedEntity = LoginAgreementManager.loadLastEntity();
        if (preloadedEntity == null) {
            DplLogger.logVerbose(LOG_TAG,
                    "prepare: no disk entity, show low-risk fallback text");
            // No saved entity: show the generic risk text with no checkbox rows.
            rebuildAgreementTextWithItems(null);
            setVisibility(VISIBLE);
            return;
        }

        // A default-checked form is handled by a dialog at login time, so the in-page widget is
        // hidden.
        if (preloadedEntity.hasDefaultCheckedAgreement()) {
            DplLogger.logVerbose(LOG_TAG,
                    "prepare by disk entity: korea, keep widget gone");
            setVisibility(GONE);
            return;
        }
        // No mandatory agreements means there are no rows to render, only the risk text.
        if (preloadedEntity.getMandatoryAgreements().isEmpty()) {
            DplLogger.logVerbose(LOG_TAG,
                    "prepare by disk entity: text_only, show low-risk text");
            rebuildAgreementTextWithItems(null);
            setVisibility(VISIBLE);
            return;
        }

        DplLogger.logVerbose(LOG_TAG,
                "prepare by disk entity: required_optional, render rows="
                        + preloadedEntity.getMandatoryAgreements().size());
        // Mandatory agreements become optional-style checkbox rows below the text.
        rebuildAgreementTextWithItems(preloadedEntity.getNonCheckboxAgreements());
        reloadOptionalCheckboxesWithItems(preloadedEntity.getMandatoryAgreements());
        setVisibility(VISIBLE);
    }

    /**
     * Runs afterAccepted right away when agreement is already in place; otherwise shows a dialog
     * and runs it only after the user accepts. A null action makes the call a no-op.
     */
    public void runAfterAgreementAccepted(@Nullable Activity activity, @Nullable Runnable afterAccepted) {
        if (afterAccepted == null) {
            return;
        }
        // The dialog-form gate is checked first; it relies on the stored modal-agreed state, not
        // on any checkbox in this view.
        if (loginAgreementEntity != null && loginAgreementEntity.hasDefaultCheckedAgreement()) {
            if (LoginAgreementManager.isModalAgreed()) {
                afterAccepted.run();
                return;
            }
            DplLogger.logVerbose(LOG_TAG, "agreement gate blocked, show dialog");
            // The entity is copied to a local so the callback records consent against the entity
            // that was shown, even if the field changes while the dialog is open.
            LoginAgreementEntity entity = loginAgreementEntity;
            LoginAgreementDialogFragment.show(activity, entity, (isChecked, serializableSelectedMap) -> {
                if (isChecked) {
                    // Consent and country are saved before the action runs, so a later
                    // isModalAgreed check passes without showing the dialog again.
                    LoginAgreementManager.setModalAgreed(serializableSelectedMap, entity.getCountryName());
                    afterAccepted.run();
                }
            });
            return;
        }

        // A non-CN entity without a default-checked agreement, or a non-CN widget with no entity,
        // always counts as checked here and runs at once; only CN with the box clear reaches the
        // alert below.
        if (!isComplianceAgreementUnchecked()) {
            afterAccepted.run();
            return;
        }
        // No alert can be shown without a live activity, so the action is dropped rather than run
        // without consent.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String alertTemplate = getResources().getString(R.string.login_agreement_alert_message_cn);
        String termsOfUseText = getResources().getString(R.string.terms_of_use_cn);
        String privacyPolicyText = getResources().getString(R.string.privacy_policy_cn);
        String alertMessage = String.format(alertTemplate, termsOfUseText, privacyPolicyText);

        SpannableStringBuilder alertMessageSpannable = new SpannableStringBuilder(alertMessage);
        // The search text is the spannable's own string, which equals alertMessage, so found
        // offsets match the spans' target.
        setClickableSpansForText(alertMessageSpannable, alertMessageSpannable.toString(),
                getResources().getString(R.string.terms_of_use_cn), AgreementLinks.getTermsOfUseUrl());
        setClickableSpansForText(alertMessageSpannable, alertMessageSpannable.toString(),
                getResources().getString(R.string.privacy_policy_cn), AgreementLinks.getPrivacyPolicyUrl());
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.login_agreement_alert_title_cn)
                .setMessage(alertMessageSpannable)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.login_agreement_accept_continue_cn, (dialog, which) -> {
                    // Accepting in the alert also ticks the in-page box, so later checks see
                    // agreement without asking again.
                    alibabaAuthAgreementCheckbox.setChecked(true);
                    afterAccepted.run();
                })
                .create();
        // The message TextView exists only once the dialog is shown, so link handling is attached
        // in the show listener.
        alertDialog.setOnShowListener(dialog -> {
            TextView messageTv = alertDialog.findViewById(android.R.id.message);
            if (messageTv != null) {
                messageTv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        alertDialog.show();
    }

    /**
     * Links every non-overlapping, case-insensitive occurrence of targetText in fullText. For
     * example, "Terms" inside "…our terms and Terms…" gets two spans; zero matches are logged, not
     * thrown.
     */
    private void setClickableSpansForText(SpannableStringBuilder builder, String fullText,
            String targetText, String url) {
        // Locale.ROOT keeps lowercasing independent of the device locale, so matching does not
        // change with the user's language.
        String fullTextLower = fullText.toLowerCase(Locale.ROOT);
        String targetTextLower = targetText.toLowerCase(Locale.ROOT);
        int index = fullTextLower.indexOf(targetTextLower);
        int matchCount = 0;
        while (index != -1) {
            setClickableSpanAtPosition(builder, index, index + targetText.length(), url);
            matchCount++;
            // Searching again from the end of the match makes repeats non-overlapping.
            index = fullTextLower.indexOf(targetTextLower, index + targetText.length());
        }
        if (matchCount == 0) {
            DplLogger.logVerbose(LOG_TAG, "agreement link not matched: " + targetText);
        }
    }

    private void setClickableSpanAtPosition(SpannableStringBuilder builder, int start, int end,
            String url) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Navigation uses the application context from the base singleton, so the span
                // holds no activity reference of its own for routing.
                RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().getApplicationContext(), url);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // super.updateDrawState is not called here, so only the underline and this color
                // are applied, not the default link styling.
                ds.setUnderlineText(true);
                ds.setColor(ContextCompat.getColor(getContext(),
                        R.color.accio_on_secondary));
            }
        };

        builder.setSpan(clickableSpan, start, end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

    public void setOnAgreementStateChangeListener(OnAgreementStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Only ticks the CN box when acceptance is reported and the box is clear; it never unchecks,
     * and other flavors ignore it.
     */
    public void setAgreementAccepted(boolean accepted) {
        if (isCnApp() && accepted && !isAlibabaAuthAgreementChecked()) {
            alibabaAuthAgreementCheckbox.setChecked(true);
        }
    }

    /**
     * A null entity only makes the widget visible outside CN and leaves the current rendering; CN
     * ignores entities entirely.
     */
    public void configureWithLoginAgreementEntity(LoginAgreementEntity entity) {
        if (entity == null) {
            if (!isCnApp()) {
                setVisibility(VISIBLE);
            }
            return;
        }

        if (isCnApp()) {
            return;
        }

        // Stored modal consent is cleared when the country differs, before the entity is saved, so
        // the gate and ID lookup use the new country's state.
        LoginAgreementManager.resetModalIfCountryChanged(entity.getCountryName());

        loginAgreementEntity = entity;
        // Default-checked forms are gated by the dialog in runAfterAgreementAccepted, so nothing
        // is shown in the page.
        if (entity.hasDefaultCheckedAgreement()) {
            DplLogger.logVerbose(LOG_TAG, "widget config: korea dialog form, hide in-page text");
            setVisibility(GONE);
            return;
        }

        DplLogger.logVerbose(LOG_TAG,
                "widget config: text items=" + safeSize(entity.getNonCheckboxAgreements())
                        + ", optional rows=" + safeSize(entity.getMandatoryAgreements()));
        setVisibility(VISIBLE);
        // Entity-driven rendering replaces the auth checkbox with the text plus optional rows.
        alibabaAuthAgreementCheckbox.setVisibility(GONE);
        rebuildAgreementTextWithItems(entity.getNonCheckboxAgreements());
        reloadOptionalCheckboxesWithItems(entity.getMandatoryAgreements());
    }

    /**
     * Shows the risk text with known links and a two-line limit, then after the next layout
     * re-runs the collapse with isExpanded reset, so a new text starts collapsed even if the old
     * one was expanded.
     */
    private void rebuildAgreementTextWithItems(@Nullable List<AgreementItem> nonCheckboxAgreements) {
        String riskText = getContext().getString(
                R.string.login_agreement_risk_text);
        mergedAgreementText.setMaxLines(MAX_LINES_COLLAPSED);
        addKnownAgreementLinks(riskText);

        // Asks for a layout pass so the global layout listener fires and the line count is known.
        requestLayout();
        mergedAgreementText.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mergedAgreementText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        isExpanded = false;
                        checkAndAddMoreSuffix();
                    }
                });
    }

    /**
     * Rebuilds the rows from scratch; an empty or null list hides the container.
     */
    private void reloadOptionalCheckboxesWithItems(@Nullable List<AgreementItem> checkboxes) {
        optionalCheckboxContainer.removeAllViews();
        if (checkboxes == null || checkboxes.isEmpty()) {
            optionalCheckboxContainer.setVisibility(GONE);
            return;
        }

        optionalCheckboxContainer.setVisibility(VISIBLE);
        for (AgreementItem checkbox : checkboxes) {
            // Each item's selection is reset to false to match its unticked row, so a choice from
            // an earlier render does not carry over.
            checkbox.setSelected(false);
            optionalCheckboxContainer.addView(buildOptionalRow(checkbox));
        }
    }

    /**
     * Each known label is linked wherever it appears in riskText, case-insensitively. Labels the
     * text lacks are only logged, and entries with an empty URL are skipped.
     */
    private void addKnownAgreementLinks(String riskText) {
        String[][] knownAgreements = new String[][]{
                {
                        getContext().getString(R.string.login_risk_terms_name),
                        "https://contract.example/terms/common_product_agreement.html?lng=en"
                },
                {
                        getContext().getString(R.string.login_risk_privacy_name),
                        "https://contract.example/terms/privacy_policy_full.html?lng=en"
                },
                {
                        getContext().getString(R.string.login_agreement_personal_info),
                        "https://legal.example/terms/privacy_other/personal_info.html"
                },
                {
                        getContext().getString(R.string.login_agreement_marketing_consent),
                        "https://legal.example/terms/privacy_other/marketing_consent.html"
                }
        };

        SpannableStringBuilder builder = new SpannableStringBuilder(riskText);
        int linkCount = knownAgreements.length;
        for (int i = 0; i < linkCount; i++) {
            String[] linkItem = knownAgreements[i];
            String linkText = linkItem[0];
            String linkUrl = linkItem[1];
            if (linkUrl != null && linkUrl.length() != 0) {
                setClickableSpansForText(builder, riskText, linkText, linkUrl);
            }
        }

        mergedAgreementText.setText(builder);
        // Stored as the full text so the collapse and expand logic works from this builder.
        fullAgreementText = builder;
    }

    /**
     * Builds one unticked row whose checkbox and whole-row tap both keep the item's selected flag
     * in step with the box.
     */
    private View buildOptionalRow(AgreementItem item) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = inflater.inflate(R.layout.view_login_agreement_optional_row, optionalCheckboxContainer, false);
        AccioDplCheckBox rowCheckbox = rowView.findViewById(R.id.login_agreement_optional_checkbox);
        TextView rowText = rowView.findViewById(R.id.login_agreement_optional_text);
        rowCheckbox.setChecked(false, false);
        rowText.setText(buildOptionalRowText(item));
        rowCheckbox.setOnCheckedChangeListener(new AccioDplCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(AccioDplCheckBox checkBox, boolean checked) {
                item.setSelected(checked);
            }

            @Override
            public void onPartialCheckedChanged(AccioDplCheckBox checkBox, boolean checked) {
            }
        });
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is read from the box and written to the item directly as well as
                // through the box, so the item matches what the row shows.
                boolean nextChecked = !rowCheckbox.isChecked();
                rowCheckbox.setChecked(nextChecked);
                item.setSelected(nextChecked);
            }
        });
        return rowView;
    }

    /**
     * Produces "[tag] name". Names containing "marketing", in any case, use a fixed label; other
     * names use the localized text when it is non-empty, else the raw name.
     */
    private String buildOptionalRowText(AgreementItem item) {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(getContext().getString(R.string.login_agreement_optional_tag)).append("] ");
        String rawName = item.getName() == null ? "" : item.getName().toLowerCase(Locale.ROOT);
        String displayName;
        if (rawName.contains("marketing")) {
            displayName = getContext().getString(R.string.login_agreement_marketing_updates);
        } else {
            String localizedName = LoginAgreementManager.resolveContentText(getContext(), item.getName());
            if (localizedName != null && localizedName.length() > 0) {
                displayName = localizedName;
            } else {
                displayName = item.getName();
            }
        }
        builder.append(displayName);
        return builder.toString();
    }

    private boolean isCnApp() {
        return SourcingBase.getInstance().getRuntimeContext().isAccioCnApp();
    }

    /**
     * Picks the IDs to send in priority order: IDs saved by modal consent for the entity's
     * country, then IDs derived from the entity, then the resolver's default for the flavor and
     * checkbox state. The first two paths also report the IDs to the tracker as a comma-joined
     * string.
     */
    public List<String> getAgreementIds() {
        List<String> modalIds = LoginAgreementManager.resolveAgreedIds(
                loginAgreementEntity == null ? null : loginAgreementEntity.getCountryName());
        if (modalIds != null && !modalIds.isEmpty()) {
            DplLogger.logVerbose(LOG_TAG, "collect agreementIds: source=modalAgreed, ids=" + modalIds);
            // With no entity, the tracker gets a fixed form label instead of one derived from the
            // entity.
            LoginAgreementTracker.sendCollectIds(
                    loginAgreementEntity == null ? "korea" : LoginAgreementManager.getEntityForm(loginAgreementEntity),
                    TextUtils.join(",", modalIds));
            return modalIds;
        }
        if (loginAgreementEntity != null) {
            List<String> entityIds = new ArrayList<>();
            // Text-only agreements always count as accepted; of the checkbox agreements, only
            // those marked default-checked are added, and items with a null ID are skipped.
            for (AgreementItem item : loginAgreementEntity.getNonCheckboxAgreements()) {
                if (item.getAgreementId() != null) {
                    entityIds.add(item.getAgreementId());
                }
            }
            for (AgreementItem item : loginAgreementEntity.getCheckboxAgreements()) {
                if (item.isDefaultChecked() && item.getAgreementId() != null) {
                    entityIds.add(item.getAgreementId());
                }
            }
            DplLogger.logVerbose(LOG_TAG,
                    "collect agreementIds: form=" + LoginAgreementManager.getEntityForm(loginAgreementEntity)
                            + ", ids=" + entityIds);
            LoginAgreementTracker.sendCollectIds(LoginAgreementManager.getEntityForm(loginAgreementEntity),
                    TextUtils.join(",", entityIds));
            return entityIds;
        }
        return AgreementIdResolver.resolve(isCnApp(), isAlibabaAuthAgreementChecked());
    }

    public boolean hasLoginAgreementEntity() {
        return loginAgreementEntity != null;
    }

    @Nullable
    public LoginAgreementEntity getLoginAgreementEntity() {
        return loginAgreementEntity;
    }

    /**
     * True only for a stored entity whose agreements include a default-checked one, which is the
     * dialog-gated form.
     */
    public boolean hasRequiredAgreement() {
        return loginAgreementEntity != null && loginAgreementEntity.hasDefaultCheckedAgreement();
    }

    public boolean isModalAgreed() {
        return LoginAgreementManager.isModalAgreed();
    }

    /**
     * Null-safe size, used only in log messages.
     */
    private static int safeSize(@Nullable List<?> source) {
        return source == null ? 0 : source.size();
    }

    /**
     * Reports changes of the auth agreement checkbox to the host.
     */
    public interface OnAgreementStateChangeListener {
        void onAlibabaAuthStateChanged(boolean isChecked);
    }
}
