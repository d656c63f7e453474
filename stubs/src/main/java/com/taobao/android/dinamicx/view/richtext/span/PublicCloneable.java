// Stand-in for the DinamicX rich-text span contract: a span that can hand out a copy of itself.
package com.taobao.android.dinamicx.view.richtext.span;

public interface PublicCloneable {

    Object clone();
}
