package com.alibaba.hermes.im.control.translate.utils;

import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.model.LanguageModel;

import unnamed.PreferenceHelper;

/**
 * Translation rules shared by the translation managers.
 */
public class TranslateUtil {

    private static final String SP_FILE = "_translate_config";
    private static final String KEY_INPUT_OPEN = "input_open_";
    /** Marks text the translation engine must pass through unchanged (see BaseTranslatePresenter). */
    private static final String WRAP_TAG = "<ALIMT";

    /** A receive target is invalid when it is missing or "auto" (auto only makes sense as a source). */
    public static boolean isInvalidReceiveCode(String code) {
        return TextUtils.isEmpty(code) || "auto".equalsIgnoreCase(code);
    }

    public static boolean isInvalidReceiveCode(LanguageModel model) {
        return model == null || isInvalidReceiveCode(model.getLanguageCode());
    }

    public static void setInputTranslateOpen(String selfAliId, boolean open) {
        PreferenceHelper.putBooleanInFile(SourcingBase.getInstance().getApplicationContext(), SP_FILE, KEY_INPUT_OPEN + selfAliId, open);
    }

    public static boolean isContentWrapped(String content) {
        return content != null && content.contains(WRAP_TAG);
    }
    private static final String KEY_INPUT_GUIDE = "input_open_guide_shown";
    private static final String KEY_RECEIVE_GUIDE = "receive_open_guide_shown";
    private static final String KEY_RECEIVE_AUTO = "receive_auto_";
    private static final String KEY_SHOW_SOURCE = "input_show_source";
    /** Local-extra keys of a message: the stored translation and its state. */
    public static final String EXT_TRANSLATE_TEXT = "translateText";
    public static final String EXT_TRANSLATE_STATE = "translateState";
    /** Local-extra key of a sent message: the text it was translated from. */
    public static final String EXT_INPUT_SOURCE = "inputTranslateSource";
    private static final java.util.regex.Pattern SMILEY = java.util.regex.Pattern.compile("/:[^\\s/]{1,8}");
    private static Boolean sInputGuideShown;
    private static Boolean sReceiveGuideShown;

    private static android.content.Context context() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    public static boolean isInputTranslateOpen(String selfAliId) {
        return PreferenceHelper.getBooleanFromFile(context(), SP_FILE, KEY_INPUT_OPEN + selfAliId, false);
    }

    public static void setReceiveAutoEnable(String selfAliId, boolean enable) {
        PreferenceHelper.putBooleanInFile(context(), SP_FILE, KEY_RECEIVE_AUTO + selfAliId, enable);
    }

    public static boolean isReceiveAutoEnable(String selfAliId) {
        return PreferenceHelper.getBooleanFromFile(context(), SP_FILE, KEY_RECEIVE_AUTO + selfAliId, false);
    }

    public static boolean isInputOpenGuideShow() {
        if (sInputGuideShown == null) {
            sInputGuideShown = PreferenceHelper.getBooleanFromFile(context(), SP_FILE, KEY_INPUT_GUIDE, false);
        }
        return sInputGuideShown;
    }

    public static void setInputOpenGuideShow() {
        sInputGuideShown = true;
        PreferenceHelper.putBooleanInFile(context(), SP_FILE, KEY_INPUT_GUIDE, true);
    }

    /** Whether the guide to auto-translate received messages was shown (for any language pair). */
    public static boolean isReceiveOpenGuideShow(String sourceLanguage, String targetLanguage) {
        if (sReceiveGuideShown == null) {
            sReceiveGuideShown = PreferenceHelper.getBooleanFromFile(context(), SP_FILE, KEY_RECEIVE_GUIDE, false);
        }
        return sReceiveGuideShown;
    }

    public static void setReceiveOpenGuideShow() {
        sReceiveGuideShown = true;
        PreferenceHelper.putBooleanInFile(context(), SP_FILE, KEY_RECEIVE_GUIDE, true);
    }

    /** Drops the in-memory guide flags so they are read again from the store. */
    public static void resetOpenGuideShowCache() {
        sInputGuideShown = null;
        sReceiveGuideShown = null;
    }

    public static boolean inputTranslateShowSourceOpen() {
        return PreferenceHelper.getBooleanFromFile(context(), SP_FILE, KEY_SHOW_SOURCE, false);
    }

    public static void toggleInputTranslateShowSource(boolean open) {
        PreferenceHelper.putBooleanInFile(context(), SP_FILE, KEY_SHOW_SOURCE, open);
    }

    public static String toUpperCase(String code) {
        return code == null ? "" : code.toUpperCase(java.util.Locale.US);
    }

    /** A single received translation that succeeded (so a tip about auto translation fits). */
    public static boolean isEffectiveReceiveSingleTranslate(com.alibaba.im.common.model.translate.TranslatedItem item) {
        return item != null && item.resultCode == 1 && !TextUtils.isEmpty(item.translateText);
    }

    /**
     * Whether a sent message was sent as its source text (the translation kept as its source):
     * the message's text equals the stored input source.
     */
    public static boolean isSendTranslateUseSourceContent(com.alibaba.openatm.model.ImMessage message) {
        if (message == null) {
            return false;
        }
        String source = message.getMessageElement().getLocalExtra().get(EXT_INPUT_SOURCE);
        return source != null && source.equals(message.getMessageElement().content());
    }

    /**
     * The text with its emoji codes wrapped so the engine passes them through (mode 1 wraps them,
     * mode 0 keeps them), and whether nothing but emoji codes is left.
     */
    public static com.alibaba.im.common.model.translate.TranslateSmileyText wrapSmileyForTranslate(CharSequence text, int mode) {
        String content = text == null ? "" : text.toString();
        java.util.regex.Matcher matcher = SMILEY.matcher(content);
        String rest = matcher.replaceAll("").trim();
        if (mode == 1) {
            content = matcher.replaceAll("<ALIMT srcout=\"true\">$0</ALIMT>");
        }
        return new com.alibaba.im.common.model.translate.TranslateSmileyText(content, rest.isEmpty() && !content.isEmpty());
    }

    /** The name an @ element shows: everyone's label, the user's name, else the nick it carries. */
    public static String getAtDisplayName(String selfAliId, com.alibaba.openatm.openim.model.MsgStructElementAt element) {
        if (element.atAll) {
            return "@" + context().getString(com.galnetra.android.app.R.string.im_tribe_at_all_users);
        }
        com.alibaba.openatm.model.ImUser user = com.alibaba.im.common.ImEngine.withAliId(selfAliId).getImContactService().getUser(element.atAliId);
        return "@" + (user != null ? user.getDisplayName() : element.defaultNick);
    }

    /** Stores a received message's translation (state and text) in its local extras. */
    public static void updateRecTextToMessage(String selfAliId, com.alibaba.openatm.model.ImMessage message, int state,
                                              String text, com.alibaba.openatm.callback.ImCallback<Boolean> callback) {
        if (message == null) {
            return;
        }
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        map.put(EXT_TRANSLATE_STATE, String.valueOf(state));
        map.put(EXT_TRANSLATE_TEXT, text != null ? text : "");
        com.alibaba.im.common.ImEngine.withAliId(selfAliId).getImMessageService().updateMessageLocalExt(message, map, callback);
    }

    /**
     * After a manual translation of a received message returned no text, adds a tip to the chat
     * that the translation failed.
     */
    public static void checkAddReceiveTranslateDegradeTips(androidx.fragment.app.FragmentActivity activity,
                                                           com.alibaba.im.common.model.translate.TranslateResultWrapper wrapper,
                                                           com.alibaba.hermes.im.presenter.PresenterChat presenterChat) {
        if (activity == null || wrapper == null || wrapper.getTranslatedItem() == null) {
            return;
        }
        if (wrapper.isManual() && wrapper.getTranslatedItem().resultCode != 1) {
            unnamed.ToastHelper.showToast(activity, com.galnetra.android.app.R.string.tips_failed_to_translate);
        }
    }

    /** When auto translation answered with a failure, tells the user once per chat. */
    public static void showReceiveConfigToErrorTipsIfNeed(androidx.fragment.app.FragmentActivity activity, String selfAliId,
                                                          String conversationId,
                                                          com.alibaba.im.common.model.translate.TranslateResultWrapper wrapper) {
        if (activity == null || wrapper == null || wrapper.isManual() || wrapper.getTranslatedItem() == null
                || wrapper.getTranslatedItem().resultCode == 1 || !isReceiveAutoEnable(selfAliId)) {
            return;
        }
        String key = "receive_error_tip_" + conversationId;
        if (PreferenceHelper.getBooleanFromFile(activity, SP_FILE, key, false)) {
            return;
        }
        PreferenceHelper.putBooleanInFile(activity, SP_FILE, key, true);
        unnamed.ToastHelper.showToast(activity, com.galnetra.android.app.R.string.tips_failed_to_translate);
    }
}
