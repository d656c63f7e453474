/*
 * Tracks, across app runs, which rating-prompt events have occurred: displayed, chat, and posted
 * inquiry, PO and RFQ. It does this by mirroring boolean preferences in static fields. Each load
 * method returns a cached true at once, and otherwise reads the preference with a default of
 * false. Each set method writes only while its flag is still false, so once a flag is true it
 * stays true, and setChat also stops once displayed is true. Locale helpers compare country and
 * language with the Chinese locales, and rateApp opens the store listing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnetra.android.app.R;

import java.util.Locale;

public class RatePrompt
{
    public static final String RATE_IS_DISPLAYED_KEY = "_rate_is_displayed`";
    /**
     * Cached flag, where false means either not yet loaded or stored false, so loaders keep
     * rereading the preference while it is false.
     */
    public static boolean      displayed;

    public static final String RATE_IS_POST_INQUIRY_KEY = "_rate_is_post_inquiry";
    public static boolean      postInquiry;

    public static final String RATE_IS_POST_PO_KEY = "_rate_is_post_po";
    public static boolean      postPo;

    public static final String RATE_IS_POST_RFQ_KEY = "_rate_is_post_rfq";
    public static boolean      postRfq;

    public static final String RATE_IS_CHAT_KEY = "_rate_is_chat";
    public static boolean      chat;

    public static boolean loadChat(Context context)
    {
        if (chat)
        {
            return true;
        }
        // Only a false cache reaches this read, so each call hits storage again until the value
        // becomes true.
        chat = PreferenceHelper.getBoolean2(context, RATE_IS_CHAT_KEY, false);
        return chat;
    }

    /**
     * Reads only the cache, so this reports false until loadChat or setChat has run in this
     * process; getDisplayed behaves the same way.
     */
    public static boolean getChat()
    {
        return chat;
    }

    public static boolean loadDisplayed(Context context)
    {
        if (displayed)
        {
            return true;
        }
        displayed = PreferenceHelper.getBoolean2(context, RATE_IS_DISPLAYED_KEY, false);
        return displayed;
    }

    public static boolean getDisplayed()
    {
        return displayed;
    }

    public static boolean loadPostInquiry(Context context)
    {
        if (postInquiry)
        {
            return true;
        }
        postInquiry = PreferenceHelper.getBoolean2(context, RATE_IS_POST_INQUIRY_KEY, false);
        return postInquiry;
    }

    public static boolean loadPostPo(Context context)
    {
        if (postPo)
        {
            return true;
        }
        postPo = PreferenceHelper.getBoolean2(context, RATE_IS_POST_PO_KEY, false);
        return postPo;
    }

    public static boolean loadPostRfq(Context context)
    {
        if (postRfq)
        {
            return true;
        }
        postRfq = PreferenceHelper.getBoolean2(context, RATE_IS_POST_RFQ_KEY, false);
        return postRfq;
    }

    public static boolean isSimplifiedChinese(Locale locale)
    {
        // Matches only language zh with country CN. For example, zh_TW, or plain zh with an empty
        // country, yields false.
        return locale != null && TextUtils.equals(locale.getCountry(), Locale.SIMPLIFIED_CHINESE.getCountry())
                && TextUtils.equals(locale.getLanguage(), Locale.SIMPLIFIED_CHINESE.getLanguage());
    }

    public static boolean isDefaultLocaleSimplifiedChinese()
    {
        return isSimplifiedChinese(Locale.getDefault());
    }

    public static boolean isChinese(Locale locale)
    {
        // Accepts zh_CN or zh_TW only, so other Chinese regions such as zh_HK, or zh with no
        // country, yield false.
        return locale != null
                && (TextUtils.equals(locale.getCountry(), Locale.SIMPLIFIED_CHINESE.getCountry())
                        && TextUtils.equals(locale.getLanguage(), Locale.SIMPLIFIED_CHINESE.getLanguage())
                        || TextUtils.equals(locale.getCountry(), Locale.TRADITIONAL_CHINESE.getCountry())
                                && TextUtils.equals(locale.getLanguage(), Locale.TRADITIONAL_CHINESE.getLanguage()));
    }

    public static void rateApp(Context context)
    {
        final String appPackageName = context.getPackageName();
        // The market scheme is handled by an installed app store, and the package name selects
        // this app's listing.
        final String url = "market://details?id=" + appPackageName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // When no activity can handle the market URI, a toast is shown and startActivity is not
        // called.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() == 0)
        {
            ToastHelper.show(context, R.string.setting_rate_app_no_market, Toast.LENGTH_SHORT);
            return;
        }

        try
        {
            // Any exception from startActivity is caught and ignored, so nothing is shown to the
            // user in that case.
            context.startActivity(intent);
        }
        catch (Exception ex)
        {

        }
    }

    public static void setChat(Context context, boolean chat)
    {
        // Once either chat or displayed is true, later calls change nothing, including calls that
        // pass false.
        if (loadChat(context) || RatePrompt.loadDisplayed(context))
        {
            return;
        }
        PreferenceHelper.putBoolean(context, RATE_IS_CHAT_KEY, chat);
        RatePrompt.chat = chat;
    }

    public static void setDisplayed(Context context, boolean displayed)
    {
        if (loadDisplayed(context))
        {
            return;
        }
        // Writing false leaves the flag open, so a later call can still set it to true.
        PreferenceHelper.putBoolean(context, RATE_IS_DISPLAYED_KEY, displayed);
        RatePrompt.displayed = displayed;
    }

    public static void setPostInquiry(Context context, boolean postInquiry)
    {
        if (loadPostInquiry(context))
        {
            return;
        }
        PreferenceHelper.putBoolean(context, RATE_IS_POST_INQUIRY_KEY, postInquiry);
        RatePrompt.postInquiry = postInquiry;
    }

    public static void setPostPo(Context context, boolean postPo)
    {
        if (loadPostPo(context))
        {
            return;
        }
        PreferenceHelper.putBoolean(context, RATE_IS_POST_PO_KEY, postPo);
        RatePrompt.postPo = postPo;
    }

    public static void setPostRfq(Context context, boolean postRfq)
    {
        if (loadPostRfq(context))
        {
            return;
        }
        PreferenceHelper.putBoolean(context, RATE_IS_POST_RFQ_KEY, postRfq);
        RatePrompt.postRfq = postRfq;
    }
}
