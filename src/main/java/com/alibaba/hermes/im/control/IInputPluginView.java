package com.alibaba.hermes.im.control;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.hermes.im.control.reply.ReplyControl;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;

/**
 * The chat input bar as the plug-ins and message items see it.
 */
public interface IInputPluginView {

    /**
     * What a child of the input bar (a message item, the reply bar, a card event) may ask of it:
     * its context and page, the chat's ids and presenter, the edit texts and the hint shown there,
     * the reply bar, and the panels under it; the page hands it keyboard and permission news.
     */
    interface OnChildInputViewAction {

        Context getContext();

        PageTrackInfo getPageInfo();

        EditText getDefaultEditText();

        void setHint(boolean isTranslateOpen, CharSequence bizType);

        ImTarget getImTarget();

        PresenterChat getPresenterChat();

        String getSelfAliId();

        String getSelfLoginId();

        String getTargetAliId();

        String getTargetLoginId();

        String getCompanyId();

        String getFromPage();

        Fragment getFragmentContext();

        ReplyControl getReplyControl();

        EditText getOriginalEditText();

        EditText getResultEditText(boolean needCheckEditTextVisible);

        void setTextToInputText(CharSequence charSequence, int showInputType);

        void replyMessage(ImMessage message, String origin, boolean isCopy);

        void setInputTextEnabled(boolean enabled);

        void dispatchEditTextKeyEvent();

        void hideBusinessCardView();

        void showTranslateInputContainer();

        void setCurrentView(Class<?> cls);

        void displayAddressChooser(int type, String title, String data);

        void displayQuickReplyLayout();

        void sendVoice(String filePath, int time, long token, String voiceText);

        void onKeyboardChanged(boolean isShowing);

        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
