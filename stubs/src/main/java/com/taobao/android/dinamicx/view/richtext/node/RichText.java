// Stand-in for DinamicX's rich text: its nodes in order, the plain text they make up (originText)
// and the text to lay out (renderText, the nodes' texts joined).
package com.taobao.android.dinamicx.view.richtext.node;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

public class RichText extends LinkedList<RichTextNode> {

    public CharSequence renderText() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (RichTextNode node : this) {
            text.append(node.getText());
        }
        return text;
    }

    public String originText() {
        StringBuilder text = new StringBuilder();
        for (RichTextNode node : this) {
            text.append(node.getText());
        }
        return text.toString();
    }
}
