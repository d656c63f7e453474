/*
 * Builds underlined, colored clickable text spans. Setters fill the builder's listener, URL and
 * color, and createSpan copies their current values into a LinkSpan2. When the span is clicked, a
 * listener, if set, takes priority over routing to the URL.
 */
package unnamed;

import android.content.Context;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alibaba.intl.android.header.utils.ColorUtil;
import com.galnetra.android.app.R;

public class LinkSpanBuilder {

    public View.OnClickListener clickListener;
    public String url;
    public Context context;
    public int linkColor;

    public LinkSpanBuilder(Context context) {
        // Only the application context is kept, so the spans built later do not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        // The default color comes from the common link color resource, passed through
        // ColorUtil.adjustColor.
        this.linkColor = ColorUtil.adjustColor(ContextCompat.getColor(context, R.color.common_link_color));
    }

    public ClickableSpan createSpan() {
        // The span takes a snapshot of the current fields, so setter calls made later do not
        // change spans already created.
        LinkSpan2 span = new LinkSpan2(this.context, this.clickListener, this.url, this.linkColor);
        return span;
    }

    public LinkSpanBuilder setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public LinkSpanBuilder setColor(@ColorRes int color) {
        // The color resource is resolved immediately and replaces the adjusted default without
        // going through ColorUtil.
        this.linkColor = context.getResources().getColor(color);
        return this;
    }

    public LinkSpanBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public static class LinkSpan2 extends ClickableSpan {

        public Context context;
        public View.OnClickListener clickListener;
        public String url;
        public int color;

        public LinkSpan2(Context context, View.OnClickListener clickListener, String url, int color) {
            this.context = context;
            this.clickListener = clickListener;
            this.url = url;
            this.color = color;
        }

        @Override
        public void onClick(@NonNull View view) {
            if (clickListener != null) {
                // The listener takes precedence and receives null rather than the clicked view.
                // The router runs only when no listener is set, the URL is non-empty and a context
                // exists.
                clickListener.onClick(null);
            } else {
                if (!TextUtils.isEmpty(this.url) && context != null) {
                    RouteConfig.getInstance().getRouter().jumpPage(context, this.url);
                }
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // The underline and color are applied after super.updateDrawState, so they override
            // the paint's default link styling.
            ds.setUnderlineText(true);
            ds.setColor(color);
        }
    }

}
