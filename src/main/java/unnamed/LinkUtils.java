/*
 * Builds Spanned text whose click behavior comes from LinkSpanBuilder spans. createClickableText
 * makes the whole text one click target for the given listener. replaceUrlSpans turns each URLSpan
 * into a span that opens its URL through the RouteConfig route API.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import android.nirvana.core.bus.route.RouteConfig;

public class LinkUtils {

    public static final String TAG = "LinkUtils";

    public static Spanned createClickableText(Context context, String text, View.OnClickListener listener) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new LinkSpanBuilder(context).setOnClickListener(listener).createSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static Spanned replaceUrlSpans(final Context context, Spanned htmlText) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(htmlText);
        // Removes every copied span, including styling, so only the former URL ranges get spans.
        ssb.clearSpans();
        for (URLSpan urlSpan : htmlText.getSpans(0, htmlText.length(), URLSpan.class)) {
            final URLSpan span = urlSpan;
            ssb.setSpan(new LinkSpanBuilder(context).setOnClickListener(v -> {
                // A URL span with a null or empty URL yields a span whose click does nothing.
                if (!TextUtils.isEmpty(span.getURL())) {
                    RouteConfig.getInstance().getRouteApi().jumpPage(context, span.getURL());
                }
            }).createSpan(), htmlText.getSpanStart(span), htmlText.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

}
