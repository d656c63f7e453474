/*
 * Lists the actions a chat message's long-press menu can offer as constants, each tied to the
 * string resource of its label. The translation entries come in show/hide pairs: one for the whole
 * translation, one for its result and one for the original text.
 */
package com.alibaba.hermes.im.control.translate.model;

import androidx.annotation.StringRes;

import com.galnetra.android.app.R;

/**
 * The actions of a chat message's long-press menu, each with its label; the DEBUG ones are shown
 * in debug builds only.
 */
public enum ChatMessageMenuItem {
    COPY(R.string.chat_menu_copy),
    FORWARD(R.string.chat_menu_forward),
    REPLY(R.string.chat_menu_reply),
    RECALL(R.string.chat_menu_recall),
    DELETE(R.string.chat_menu_delete),
    RISK_REPORT(R.string.chat_menu_report),
    TRANSLATE(R.string.chat_menu_translate),
    HIDE_TRANSLATE(R.string.chat_menu_hide_translate),
    TRANSLATE_RESULT_SHOW(R.string.chat_menu_show_translation),
    TRANSLATE_RESULT_HIDE(R.string.chat_menu_hide_translation),
    TRANSLATE_ORI_SHOW(R.string.chat_menu_show_original),
    TRANSLATE_ORI_HIDE(R.string.chat_menu_hide_original),
    DEBUG_SHOW_DATA(R.string.chat_menu_debug_show_data),
    DEBUG_COPY_FULL_DATA(R.string.chat_menu_debug_copy_data),
    DEBUG_CARD_RELOAD(R.string.chat_menu_debug_reload),
    DEBUG_DELETE(R.string.chat_menu_debug_delete);

    /**
     * A resource id, not text: resolve it with a Context, for example
     * context.getString(item.titleRes).
     */
    @StringRes
    public final int titleRes;

    ChatMessageMenuItem(@StringRes int titleRes) {
        this.titleRes = titleRes;
    }
}
