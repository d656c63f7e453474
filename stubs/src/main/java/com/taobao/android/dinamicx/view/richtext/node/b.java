// Stand-in for DinamicX's rich-text run of text, under the names the project's code calls: W() its
// text colour (null: the layout's), X() its text size (0: the layout's).
package com.taobao.android.dinamicx.view.richtext.node;

public class b implements RichTextNode {

    private CharSequence text = "";
    private Integer textColor;
    private int textSize;

    @Override
    public CharSequence getText() {
        return text;
    }

    public Integer W() {
        return textColor;
    }

    public int X() {
        return textSize;
    }
}
