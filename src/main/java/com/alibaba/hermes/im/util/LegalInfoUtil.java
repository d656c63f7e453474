/*
 * Decides whether an AI-generated chat message should carry a legal disclosure, and shows that
 * disclosure as a short-lived tip bubble next to a view. The choice between the AI auto-reception
 * and AI RFQ message kinds picks both the visibility rule and the ext-params field whose value
 * names the tip text. The Context overload only prepares the tip: it hides the keyboard and, 500
 * ms later, calls the Activity overload, which builds the bubble, sizes it to its text and shows
 * it.
 */
package com.alibaba.hermes.im.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.tip.DPLTipLayout;
import com.alibaba.intl.android.tip.TipManager;
import com.alibaba.intl.android.tip.TipTriangleDirection;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.MessageUtils;

public class LegalInfoUtil {
    private static final String SHOW_TYPE = "show_type";
    public static final String QUOTE_TYPE = "autoQuote";

    /**
     * Auto-reception messages qualify when their display-icon value is non-null. AI RFQ messages
     * qualify only when the quotation type equals QUOTE_TYPE. Any other message, or one without an
     * element or extra info, gets false.
     */
    public static boolean shouldShowLegalInfo(ImMessage imMessage) {
        if (imMessage.getMessageElement() == null
                || imMessage.getMessageElement().getExtraInfo() == null) {
            return false;
        }

        if (HermesUtils.isAIAutoReception(imMessage)) {
            return imMessage.getMessageElement()
                    .getExtraInfo().getBasicMessageInfo().getExtParams().getAutoRcptBuyerDisplayIcon() != null;
        } else if (HermesUtils.isAIRfqMsg(imMessage)) {
            return QUOTE_TYPE.equals(imMessage.getMessageElement()
                    .getExtraInfo().getBasicMessageInfo().getExtParams().getQuotationType());
        }
        return false;
    }

    /**
     * An RFQ message takes its tip key from the RFQ display icon, and any other message takes it
     * from the auto-reception one. The delay lets the hidden keyboard finish moving the layout
     * before the tip is anchored to targetView.
     */
    public static void showLegalInfo(Context context, View targetView, ImMessage imMessage) {
        if (!(context instanceof Activity)) {
            return;
        }

        if (imMessage.getMessageElement() == null
                || imMessage.getMessageElement().getExtraInfo() == null
                || imMessage.getMessageElement().getExtraInfo().getBasicMessageInfo().getExtParams() == null) {
            return;
        }
        String showType;
        IcbuMessageExtraInfo.BasicInfo.ExtParamsGetter paramsGetter =
                imMessage.getMessageElement().getExtraInfo().getBasicMessageInfo().getExtParams();
        if (HermesUtils.isAIRfqMsg(imMessage)) {
            showType = paramsGetter.getRfqBuyerDisplayIcon();
        } else {
            showType = paramsGetter.getAutoRcptBuyerDisplayIcon();
        }

        KeyboardUtil.hideKeyboard(targetView);
        final String finalShowType = showType;
        targetView.postDelayed(() -> {
            showLegalInfo((Activity) context, targetView, finalShowType);
        }, 500);
    }

    /**
     * showType is a string-resource key. When it is empty, or the lookup gives back the key itself
     * unchanged, the default display-tag text is used. The bubble is as wide as the measured text
     * plus 16 dp and is 100 dp tall. It closes when tapped, through auto-dismiss, or after 2
     * seconds if it is still showing. A BadTokenException, raised when the activity window can no
     * longer host a popup, is swallowed so that no tip appears.
     */
    public static void showLegalInfo(Activity activity, View anchorView, String showType) {
        try {
            DPLTipLayout dplTipLayout = new DPLTipLayout(activity, TipTriangleDirection.RIGHT_UP);
            dplTipLayout.setCustomView(R.layout.tip_dpl8_default_demo);
            View customView = dplTipLayout.getCustomView();
            TextView textView = customView.findViewById(R.id.tv_tip_demo);
            textView.setTextColor(activity.getColor(R.color.S1_1));
            if (TextUtils.isEmpty(showType))  {
                textView.setText(R.string.mcms_show_display_tag);
            } else {
                String text = MessageUtils.getResString(activity, showType);
                if (text.equals(showType)) {
                    textView.setText(R.string.mcms_show_display_tag);
                } else {
                    textView.setText(text);
                }
            }

            // The text is measured with no constraints so that its natural single-line width can
            // set the popup width before the popup exists.
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int popWidth = textView.getMeasuredWidth() + ScreenUtils.dp2px(16);
            int popHeight = ScreenUtils.dp2px(100);
            TipManager manager = new TipManager.Builder(activity)
                    .setWidth(popWidth)
                    .setHeight(popHeight)
                    .setTipLayout(dplTipLayout)
                    .setAutoDismiss(true)
                    .build();

            dplTipLayout.setOnClickListener(v -> {
                manager.dismissTip();
            });
            manager.showTip(anchorView);

            dplTipLayout.postDelayed(() -> {
                if (manager.getPopupWindow().isShowing()) {
                    manager.dismissTip();
                }
            }, 2000);
        } catch (WindowManager.BadTokenException ignore) {

        }
    }
}
