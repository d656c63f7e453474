/*
 * Gathers web URL helpers: reading string resources through the application context, showing a
 * dialog that warns about a URL, testing whether the device uses 16 KB memory pages, and sorting
 * URLs into categories through H5DomainControl domain checks. The page-size answer is cached in a
 * static field after the first call.
 */
package unnamed;

import android.alibaba.support.base.dialog.ConfirmDialog;
import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;

public class WebUrlUtils {
    public static String getString4(int resId) {
        return SourcingBase.getInstance().getApplicationContext().getString(resId);
    }

    public static String getString3(int resId, Object... formatArgs) {
        return SourcingBase.getInstance().getApplicationContext().getString(resId, formatArgs);
    }

    /**
     * A null context shows nothing. Any exception from building or showing the dialog is
     * swallowed, so callers get no sign that the warning failed.
     */
    public static void showUrlSecurityWarning(Context context, String urlToBeChecked) {
        if (null == context) {
            return;
        }
        try {
            ConfirmDialog confirmDialog = new ConfirmDialog(context);
            String title = getString4(R.string.external_site_tip_title);
            // The checked URL is substituted as the format argument of the message string.
            String message = getString3(R.string.tip_url_security_risk, urlToBeChecked);
            String okText = getString4(R.string.common_ok);
            confirmDialog.setTitleText(title);
            confirmDialog.setMessageText(message);
            confirmDialog.setConfirmText(okText);
            confirmDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Stays null until isPageSize16Kb first runs, and afterwards holds its cached answer.
     */
    public static Boolean is16KbPage = null;

    public static boolean isPageSize16Kb() {
        if (is16KbPage != null) {
            return is16KbPage;
        }
        // Below API 35 the page size is not checked
        if (Build.VERSION.SDK_INT < 35) {
            is16KbPage = false;
            return is16KbPage;
        }

        try {
            // sysconf reports the page size in bytes. Only exactly 16384 counts as true, and a
            // failing call is cached as false.
            is16KbPage = 16384 == (int) Os.sysconf(OsConstants._SC_PAGE_SIZE);

        } catch (Exception e) {
            is16KbPage = false;
        }

        return is16KbPage;
    }

    public static boolean isMainApp() {
        // Returns true only when the runtime context reports app type 0.
        return SourcingBase.getInstance().getRuntimeContext().getAppType() == 0;
    }

    /**
     * 是否在白名单内
     */
    public static boolean isWhitelistedUrl(String url) {
        return H5DomainControl.getInstance().isDisableUrlIntercept(url);
    }

    public static boolean isExternalUrl(String url) {
        // The url must be non-null, since startsWith on null throws. Local asset pages under
        // android_asset/www count as external before any domain check.
        if (url.startsWith("file:///android_asset/www/")) {
            return true;
        }
        // Third-party payment domains, tested through isSecureHostUrl, also count as external.
        return H5DomainControl.getInstance().isThirdPartyDomain(url) || isSecureHostUrl(url);
    }

    public static boolean isSecureHostUrl(String url) {
        return H5DomainControl.getInstance().isThirdPartyPaymentDomain(url);
    }

    public static boolean isBlockedUrl(String url) {
        return H5DomainControl.getInstance().isAliDomain(url);
    }

    public static boolean isUntrustedUrl(String url) {
        return !isBlockedUrl(url) && !isExternalUrl(url);
    }
}
