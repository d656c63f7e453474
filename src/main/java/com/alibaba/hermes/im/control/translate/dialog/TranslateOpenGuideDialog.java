/*
 * Shows a modal guide that asks the user to turn on message translation, either for received
 * messages or for typed input, depending on the isReceive flag. show inflates a custom layout and
 * fills its text with the two language names highlighted. It loads an animated image and enables
 * the positive button only while the terms checkbox is ticked. Button presses go to an optional
 * OnGuideDialogListener and send click tracking with the language pair; a successful show sends
 * exposure tracking and records the guide as shown. setPageTrackInfo should be called before show,
 * because the tracking calls in show read mPageTrackInfo at the moment they fire.
 */
package com.alibaba.hermes.im.control.translate.dialog;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.TranslateManager;
import com.alibaba.hermes.im.control.translate.TranslateManagerFactory;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.material.dialog.DialogAction;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.intl.android.material.dialog.internal.MDButton;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import unnamed.DialogBuilderView;
import unnamed.GuideDialogHelper;

public class TranslateOpenGuideDialog extends DialogBuilderView {
    /**
     * Terms page address with a single %s placeholder that openTermsWebView fills with the app
     * language using String.replace, not String.format.
     */
    private static final String TERMS_URL = "https://m.terms.example/mobile/%s/real_time_translation.html";
    /**
     * Animated demos for the dialog: GIF_RECEIVE is used for the received-message guide and
     * GIF_INPUT for the input guide.
     */
    static final String GIF_RECEIVE =
            "https://img.cdn.example/imgextra/i2/O1CN01z7u3er1RDll90LQr7_!!6000000002078-1-tps-510-240.gif";
    static final String GIF_INPUT =
            "https://img.cdn.example/imgextra/i4/O1CN01vtML091gWI0spPBRJ_!!6000000004149-1-tps-510-240.gif";
    /**
     * Page context used for all tracking in show and by the terms link; it stays null until
     * setPageTrackInfo is called.
     */
    protected PageTrackInfo mPageTrackInfo;

    public TranslateOpenGuideDialog(Context context) {
        super(context);
    }

    /**
     * Opens the terms page in a web view in the app language and reports a terms click. An empty
     * language falls back to English, and the two Chinese locale codes become script tags. For
     * example "zh_tw" (in any case) becomes "zh-Hant", while a code such as "fr" is used
     * unchanged.
     */
    public static void openTermsWebView(Context context, PageTrackInfo pageTrackInfo) {
        String title = context.getString(R.string.im_translation_guide_agreement_terms_title);
        String language =
                LanguageInterface.getInstance().getAppLanguageSetting().getLanguage();
        if (TextUtils.isEmpty(language)) {
            // 默认英语
            language = "en";
        } else {
            if (language.equalsIgnoreCase("zh_CN")) {
                language = "zh-Hans";
            } else if (language.equalsIgnoreCase("zh_TW")) {
                language = "zh-Hant";
            }
        }
        String url = TERMS_URL.replace("%s", language);
        HybridInterface.getInstance().navToCommonWebView(context, url, title);
        BusinessTrackInterface.getInstance().trackClick(pageTrackInfo, "Page_Chat_ClickTerms");
    }

    public void setPageTrackInfo(PageTrackInfo pageTrackInfo) {
        mPageTrackInfo = pageTrackInfo;
    }

    /**
     * srcLang and dstLang are language codes: they are turned into display names through the
     * manager for mSelfAliId, and the raw codes are attached unchanged to every tracking event.
     */
    public void show(
            String mSelfAliId, String srcLang, String dstLang, boolean isReceive, OnGuideDialogListener listener) {
        View guideView = LayoutInflater.from(mContext).inflate(R.layout.hermes_translate_assistant_dialog, null);
        setCustomView(guideView, false);
        String title, content;
        TranslateManager translateManager = TranslateManagerFactory.defaultManager(mSelfAliId);
        String srcLanguage = translateManager.getLanguageText(srcLang);
        String dstLanguage = translateManager.getLanguageText(dstLang);
        if (isReceive) {
            title = mContext.getString(R.string.im_translation_receive_translation_tips_title);
            content = mContext.getString(R.string.im_translation_receive_translation_tips_content);
        } else {
            title = mContext.getString(R.string.im_translation_input_open_alert_title);
            content = mContext.getString(R.string.im_translation_input_open_alert_content);
        }
        // Every occurrence of a placeholder is replaced, but the highlight spans below cover only
        // the first occurrence that indexOf finds.
        content = content.replace("{{srcLang}}", srcLanguage);
        content = content.replace("{{dstLang}}", dstLanguage);

        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append(content);
        // The whole text is first greyed, then the first match of each language name and of the
        // title is recolored. If a string is absent, indexOf returns -1 and setSpan throws; the
        // catch then drops that span and every span after it, while spans already set remain.
        try {
            spb.setSpan(
                    new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_ff999999)),
                    0,
                    spb.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spb.setSpan(
                    new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_value_6)),
                    content.indexOf(srcLanguage),
                    content.indexOf(srcLanguage) + srcLanguage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spb.setSpan(
                    new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_value_6)),
                    content.indexOf(dstLanguage),
                    content.indexOf(dstLanguage) + dstLanguage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spb.setSpan(
                    new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_value_6)),
                    content.indexOf(title),
                    content.indexOf(title) + title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Throwable e) {
        }

        mBuilder.title(title);
        // With cancel disabled, dismissal goes through the dialog buttons, so onAny sees every
        // close.
        mBuilder.cancelable(false);
        mBuilder.positiveText(mContext.getString(R.string.im_translation_receive_translation_tips_open));
        mBuilder.negativeText(mContext.getString(R.string.im_translation_receive_translation_tips_close));
        // POSITIVE counts as accept and any other action as decline; the listener may be null, and
        // the tracking name depends on isReceive.
        mBuilder.onAny((dialog1, which) -> {
            TrackMap trackMap = new TrackMap("srcLang", srcLang).addMap("dstLang", dstLang);
            if (which == DialogAction.POSITIVE) {
                if (listener != null) listener.onOkClick();
                String pag = isReceive
                        ? "ReceiveGuideYes"
                        : "InputGuideYes";
                BusinessTrackInterface.getInstance()
                        .trackClickWithParams(TranslateOpenGuideDialog.this.mPageTrackInfo, pag, trackMap);
            } else {
                if (listener != null) listener.onCancelClick();
                String pag = isReceive
                        ? "ReceiveGuideNo"
                        : "InputGuideNo";
                BusinessTrackInterface.getInstance()
                        .trackClickWithParams(TranslateOpenGuideDialog.this.mPageTrackInfo, pag, trackMap);
            }
        });

        TextView tvContent = guideView.findViewById(R.id.translate_assistant_dialog_content);
        LoadableImageView gifIv = guideView.findViewById(R.id.translate_assistant_dialog_img);
        CheckBox termsCheckbox = guideView.findViewById(R.id.translate_assistant_dialog_terms_check);
        TextView termsTextView = guideView.findViewById(R.id.translate_assistant_dialog_terms);

        tvContent.setText(spb);
        String url = isReceive ? GIF_RECEIVE : GIF_INPUT;
        try {
            gifIv.load(url);
        } catch (Exception e) {
        }

        // build() runs after all builder settings so that the positive action button exists; from
        // then on the checkbox drives okBtn directly.
        MaterialDialog dialog = mBuilder.build();
        MDButton okBtn = dialog.getActionButton(DialogAction.POSITIVE);
        // The button is disabled together with the paler text color whenever the terms are
        // unticked, so the user cannot accept without agreeing.
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                okBtn.setEnabled(ischecked);
                if (ischecked) {
                    okBtn.setTextColor(Color.parseColor("#FFFF6A00"));
                } else {
                    okBtn.setTextColor(Color.parseColor("#4CFF6A00"));
                }
            }
        });
        // The state is set after the listener is attached, so the listener applies the enabled
        // state and color, provided the box was not already checked.
        termsCheckbox.setChecked(true);

        String agreementTemplate = mContext.getString(R.string.im_translation_guide_agreement);
        String titleText = mContext.getString(R.string.im_translation_guide_agreement_terms);
        String agreementText = agreementTemplate.replace("{{title}}", titleText);
        // The link covers the last titleText.length() characters, which assumes {{title}} ends the
        // template. For example, a 40-character agreement ending in a 12-character title links
        // characters 28 to 40.
        SpannableString spannableString = new SpannableString(agreementText);
        spannableString.setSpan(
                new ClickableSpan() {

                    @Override
                    public void onClick(View view) {
                        openTermsWebView(mContext, mPageTrackInfo);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(mContext.getResources().getColor(R.color.color_ff999999));
                        ds.setUnderlineText(true);
                    }
                },
                spannableString.length() - titleText.length(),
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan would never receive taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // If show throws, execution stops here: the exposure is not tracked and the guide is not
        // recorded as shown.
        try {
            dialog.show();
        } catch (Exception e) {
            return;
        }
        // The exposure name mirrors the click names: ReceiveGuide or InputGuide, with the same
        // srcLang and dstLang parameters.
        String spm = isReceive ? "ReceiveGuide"
                : "InputGuide";
        TrackMap map = new TrackMap("srcLang", srcLang).addMap("dstLang", dstLang);
        BusinessTrackInterface.getInstance().trackExposure(mPageTrackInfo, spm, "600", map);
        GuideDialogHelper.onGuideShown(SourcingBase.getInstance().getApplicationContext());
    }

    /**
     * Callbacks for the two buttons; onCancelClick does nothing by default, so callers only need
     * to implement onOkClick.
     */
    public interface OnGuideDialogListener {
        void onOkClick();

        default void onCancelClick() {}
    }
}
