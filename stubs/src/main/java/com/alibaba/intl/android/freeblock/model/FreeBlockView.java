// Stand-in for the FreeBlock dynamic-card SDK's card view: holds the card's root view (an empty
// DinamicX root here, this build has no card renderer) with the template and the data it was made for.
package com.alibaba.intl.android.freeblock.model;

import android.content.Context;
import android.view.View;

import com.taobao.android.dinamicx.DXRootView;

public class FreeBlockView {

    public View view;
    private FreeBlockTemplate mTemplate;
    private String mData;

    public FreeBlockView() {
    }

    public FreeBlockView(Context context, FreeBlockTemplate template, String data) {
        view = new DXRootView(context);
        mTemplate = template;
        mData = data;
    }

    public View getView() {
        return view;
    }

    public FreeBlockTemplate getTemplate() {
        return mTemplate;
    }

    public String getData() {
        return mData;
    }
}
