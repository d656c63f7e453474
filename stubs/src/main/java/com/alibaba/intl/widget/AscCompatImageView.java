// Stand-in for the maker's widget library base image view: an AppCompatImageView carrying the business
// module names that image tracking reads.
package com.alibaba.intl.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AscCompatImageView extends AppCompatImageView {

    private String bizModule;
    private String module;
    private String bizName;

    public AscCompatImageView(Context context) {
        this(context, null);
    }

    public AscCompatImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AscCompatImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Whether the view behaves as a plain image view, without the loading extras of subclasses. */
    public boolean isUseAsOriginImageView() {
        return false;
    }

    public String getBizModule() {
        return bizModule;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getBizName() {
        return bizName;
    }
}
