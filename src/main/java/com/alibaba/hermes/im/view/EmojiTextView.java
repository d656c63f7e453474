package com.alibaba.hermes.im.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view for chat text. getSmilySpan marks the emoji codes of a text with {@link EmojiSpan};
 * this app ships no emoji pictures, so the codes show as typed.
 */
public class EmojiTextView extends AppCompatTextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static CharSequence getSmilySpan(Context context, CharSequence text) {
        if (text == null) {
            return "";
        }
        return new SpannableString(text);
    }
}
