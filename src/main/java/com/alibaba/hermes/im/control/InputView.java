package com.alibaba.hermes.im.control;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.ImSendCallback;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.intl.android.kpswitch.widget.KPSwitchPanelFrameLayout;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.openim.model.InputContent;

/**
 * The chat page's input bar as the page sees it (the bar itself is InputView3): it is set up with
 * the chat's ids and presenters, hands what the user sends to its {@link ImSendCallback}, takes
 * text and replies put into it, shows the float card above it, switches between the keyboard and
 * its panel, and reports size and translation changes to the page.
 */
public abstract class InputView extends FrameLayout implements IInputPluginView.OnChildInputViewAction {

    /** The bar's height changed so that the chat card above it must resize. */
    public interface OnResizeChangeListener {
        void onResizeChatCard(boolean hasCard);

        void updateFloatMainLayoutVisible();
    }

    /** Input translation was switched on by itself for the user's language. */
    public interface OnInputTranslateListener {
        void showInputTranslateAutoOpenGuide(String fromCode);
    }

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void initBaseInfo(String selfLoginId, String selfAliId, String convId,
                                      String companyId, String bizType, String fromPage);

    public abstract void setBizType(String bizType);

    public abstract void setCompanyId(String companyId);

    public abstract void setPageTrackInfo(PageTrackInfo pageTrackInfo);

    public abstract void setPresenterChat(@NonNull PresenterChat presenterChat);

    public abstract void setPresenterTranslate(PresenterTranslate presenter);

    public abstract void setOnSendCallback(ImSendCallback callback);

    public abstract void setResizeChangeListener(OnResizeChangeListener resizeChangeListener);

    public abstract void setOnInputTranslateListener(OnInputTranslateListener inputTranslateListener);

    public abstract void setOnKeyboardChangeListener(KPSwitchPanelFrameLayout.OnKeyboardChangeListener changeListener);

    public abstract void setInputTranslationConfig(String srcLang, String desLang);

    public abstract void checkInputTranslateSupport(String message);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onSendMsgSuccess(ImMessage msg, ImMsgInfo imMsgInfo);

    public abstract void onSendMsgError(ImMsgInfo imMsgInfo);

    public abstract void setTextToInputText(CharSequence charSequence, int showInputType);

    public abstract InputContent getInputContent(boolean needTranslateSource);

    public abstract void replyMessage(ImMessage message, String origin, boolean isCopy);

    public abstract boolean dispatchViewKeyEvent(KeyEvent event);

    public abstract void displayOpenPanelTip(CharSequence tipText, Window localWindow, int duration);

    public abstract void hideAllControl();

    public abstract void openBusinessCardLayout(boolean isBuyer);

    public abstract void refreshMyBusinessCard();

    public abstract FreeBlockCardView inflateFloatCardViewStubBottom();

    public abstract void setFloatCardViewVisibility(int visibility);

    public abstract void hideFloatCardViewVisibility();

    public abstract void destroy();
}
