// Stand-in for DinamicX's rich-text image node, under the names the project's code calls: w() its
// width, q() its height, z(offset) the vertical offset it is drawn at. It takes one placeholder
// character in the text.
package com.taobao.android.dinamicx.view.richtext.node;

public class a implements RichTextNode {

    private int width;
    private int height;
    private int offset;

    @Override
    public CharSequence getText() {
        return "\uFFFC";
    }

    public int w() {
        return width;
    }

    public int q() {
        return height;
    }

    public void z(int offset) {
        this.offset = offset;
    }
}
