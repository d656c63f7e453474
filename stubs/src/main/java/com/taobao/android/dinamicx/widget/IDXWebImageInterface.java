// Stand-in for DinamicX's image hook: the app builds the image views of image widgets and loads
// their pictures.
package com.taobao.android.dinamicx.widget;

import android.content.Context;
import android.widget.ImageView;

public interface IDXWebImageInterface {

    ImageView buildView(Context context);

    void setImage(ImageView view, String imageUrl, DXImageWidgetNode.c option);
}
