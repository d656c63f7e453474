/*
 * Passes a message's text and an HTML flag to this page through intent extras. The page then shows
 * the text in a padded EmojiTextView wrapped in a ScrollView, so long text scrolls.
 */
package com.alibaba.hermes.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.hermes.im.util.HtmlUtil;
import com.alibaba.hermes.im.view.EmojiTextView;

/**
 * A message's whole text on a page of its own, selectable; HTML text is shown rendered.
 */
public class FullTextActivity extends Activity {

    private static final String KEY_TEXT = "text";
    private static final String KEY_HTML = "isHtml";

    public static void start(Context context, String text, boolean isHtml) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, FullTextActivity.class);
        intent.putExtra(KEY_TEXT, text);
        intent.putExtra(KEY_HTML, isHtml);
        // Starting an activity from a non-activity context without a new-task flag throws, so
        // application or service contexts get the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(KEY_TEXT);
        boolean isHtml = getIntent().getBooleanExtra(KEY_HTML, false);
        TextView textView = new EmojiTextView(this);
        // Converts 16dp to pixels; for example, at density 2.75 it gives 44 px on every side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        // Either the caller's flag or HTML markers found in the text itself turn on rendering, so
        // a caller passing false still gets HTML rendered. LinkMovementMethod makes the rendered
        // links tappable.
        if (isHtml || HtmlUtil.hasHtmlFlag(text)) {
            textView.setText(HtmlUtil.handleHtml(textView, text, null, textView.getCurrentTextColor()));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Plain text only gets emoji spans and no link handling.
            textView.setText(EmojiTextView.getSmilySpan(this, text));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
