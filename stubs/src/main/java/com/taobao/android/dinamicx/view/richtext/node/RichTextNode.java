// Stand-in for a node of DinamicX's rich text (a run of text or an inline image).
package com.taobao.android.dinamicx.view.richtext.node;

public interface RichTextNode {

    /** The characters the node takes in the text (an image takes a placeholder character). */
    CharSequence getText();
}
