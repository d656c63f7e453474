/*
 * Shows the shipping-address page's dialogs and limits how often the leave-without-saving prompt
 * appears. isSaveDialogDue and markSaveDialogClosed share a per-member preference key holding the
 * last close time, which allows the prompt again after a day. showSaveDialog picks general or
 * order-retention wording and tracks the show and button events through pageTrackInfo. On Leave it
 * runs back handling in both the fragment and the activity. showErrorDialog offers a single
 * dismiss button, and both dialogs are non-cancelable.
 */
package unnamed;

import android.alibaba.member.address.fragment.NewSecondSecondShippingAddressFragment;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.dialog.DPLDialog;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Activity;
import android.graphics.Color;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.galnetra.android.app.R;

public class ShippingAddressDialogs {

    public static boolean isSaveDialogDue(Activity activity, String memberId) {
        long lastCloseTime = PreferenceHelper.getLong2(
                activity,
                "shipping_address_close_save_dialog_" + memberId
        );
        // A negative stored time counts as never closed and makes the prompt due at once.
        if (lastCloseTime < 0) {
            return true;
        } else {
            long diffTime = System.currentTimeMillis() - lastCloseTime;
            // Due only when strictly more than 86,400,000 ms have passed: a close 25 hours ago
            // gives 90,000,000 and true, one 23 hours ago gives 82,800,000 and false, and a clock
            // set back before the stored time gives false.
            return diffTime > 24 * 60 * 60 * 1000L;
        }
    }

    /**
     * Writes the current time under the same key isSaveDialogDue reads, which starts the next
     * day-long wait.
     */
    public static void markSaveDialogClosed(Activity activity, String memberId) {
        PreferenceHelper.putLong(
                activity,
                "shipping_address_close_save_dialog_" + memberId,
                System.currentTimeMillis()
        );
    }

    public static void showErrorDialog(Activity activity, String errorMsg) {
        DPLDialog errorDialog = new DPLDialog(activity);
        errorDialog.setHeaderLayout(R.layout.dialog_error_header);
        errorDialog.setContent(errorMsg);
        errorDialog.setRightButtonText(activity.getString(R.string.shipping_address_got_it));
        errorDialog.setOnRightClickListener((dialog, which) -> dialog.dismiss());
        // Not cancelable, so the right button is the only way out of this dialog.
        errorDialog.setCancelable(false);
        errorDialog.show();

    }

    public static void showSaveDialog(ParentBaseActivity activity,
                                       ParentBaseFragment fragment,
                                       PageTrackInfo pageTrackInfo) {
        DPLDialog saveDialog = new DPLDialog(activity);
        String title = activity.getString(R.string.shipping_address_save_title);
        String msg = activity.getString(R.string.shipping_address_save_content);
        String leftBtn = activity.getString(R.string.shipping_address_save_dialog_stay);
        String rightBtn = activity.getString(R.string.shipping_address_save_dialog_leave);

        // A non-null fragment must be a NewSecondSecondShippingAddressFragment or the cast throws
        // ClassCastException; when it carries order parameters, all four texts switch to the
        // order-retention strings.
        if (fragment != null && ((NewSecondSecondShippingAddressFragment) fragment).getmOrderParams() != null) {
            title = activity.getString(R.string.cart_address_order_retention_title);
            msg = activity.getString(R.string.cart_address_order_retention_content);
            leftBtn = activity.getString(R.string.cart_address_order_retention_confirm);
            rightBtn = activity.getString(R.string.cart_address_order_retention_cancel);
        }
        saveDialog.setTitleText(title);
        saveDialog.setContent(msg);
        saveDialog.setLeftButtonText(leftBtn);
        saveDialog.setOnLeftClickListener((dialog, which) -> {
            BusinessTrackInterface.getInstance().trackEvent(pageTrackInfo, "Save_Dialog_Click_Stay");
            dialog.dismiss();
        });
        // This is logged only on cancellation. Both button handlers call dismiss(), so a Stay or
        // Leave click does not produce this Cancel event.
        saveDialog.setOnCancelListener(
                dialog -> BusinessTrackInterface.getInstance().trackEvent(
                        pageTrackInfo,
                        "Save_Dialog_Click_Cancel"
                )
        );
        saveDialog.setRightButtonText(rightBtn);
        saveDialog.setOnRightClickListener((dialog, which) -> {
            BusinessTrackInterface.getInstance().trackEvent(pageTrackInfo, "Save_Dialog_Click_Leave");
            dialog.dismiss();
            // The fragment handles back first, then the activity's dispatcher runs its own back
            // handling.
            if(fragment!=null){
                ((NewSecondSecondShippingAddressFragment) fragment).onBackPressed();
            }
            activity.getOnBackPressedDispatcher().onBackPressed();
        });
        String bottomEl = activity.getString(R.string.shipping_address_save_dialog_questionaire_enter);
        String linkText = activity.getString(R.string.shipping_address_save_dialog_questionaire_enter_link);
        SpannableString spannableString = new SpannableString(bottomEl);
        // Without the link phrase the whole line is dark and underlined; with it, the part from
        // the link phrase onward gets the link color and underline.
        if(!bottomEl.contains(linkText)){
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF222222")), 0, spannableString.length(), 33);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            spannableString.setSpan(underlineSpan, 0, spannableString.length(), 33);
        }else{
            // Spans start at the first occurrence and run to the end of bottomEl, not to the end
            // of linkText: for "Tell us why. Take survey" with link "Take survey", 0–13 stays dark
            // and 13–24 becomes the link.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF222222")), 0, bottomEl.indexOf(linkText), 33);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF2192D9")), bottomEl.indexOf(linkText), bottomEl.length(), 33);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            spannableString.setSpan(underlineSpan, bottomEl.indexOf(linkText), bottomEl.length(), 33);
        }
        saveDialog.setBottomText(spannableString);
        // Tapping the bottom text opens the address survey page through the app router.
        saveDialog.setOnBottomClickListener((dialog, which) -> RouteConfig.getInstance().getRouter().jumpPage(activity,
                "https://survey.example/app/sc-assets/bz-evaluate/pages_survey.html?bizCode=buyer_app_address_questionnaire_location&forcePushPlanId=600701&interactionType=Page&targetType=BUYER"));

        saveDialog.setCancelable(false);
        saveDialog.show();

        // Tracked after show() once per call, whatever wording was chosen.
        BusinessTrackInterface.getInstance().trackEvent(pageTrackInfo, "Save_Dialog_Show");
    }
}
