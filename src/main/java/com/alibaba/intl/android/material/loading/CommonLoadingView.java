/*
 * Overlay that shows a spinner or an error panel over other content, or hides itself, based on one
 * integer status. The constructor inflates the layout and caches the child views. setLoadingStatus
 * then toggles visibility and, for the two error states, fills the title, description and button
 * text and binds the matching retry listener. A listener must be set before its error status is
 * applied, because the button takes whatever the field holds at that moment.
 */
package com.alibaba.intl.android.material.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;

public class CommonLoadingView extends FrameLayout {

    /**
     * Status codes for setLoadingStatus; any other value matches no case and leaves every view
     * unchanged.
     */
    public static final int SHOW_CONTENT = 0;

    public static final int LOADING = 1;

    public static final int SERVICE_ERROR = 2;

    public static final int NETWORK_ERROR = 3;

    private ProgressBar progressBar;

    private LinearLayout errorView;

    private TextView errorTitle;

    private TextView errorDesc;

    private TextView errorBtn;

    private View.OnClickListener netErrorClickListener;

    private View.OnClickListener serviceErrorClickListener;

    public CommonLoadingView(@NonNull Context context) {
        this(context, null);
    }

    public CommonLoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonLoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_common_loading_view, this);
        progressBar = findViewById(R.id.view_loading);
        errorView = findViewById(R.id.error_view);
        errorTitle = findViewById(R.id.main_title);
        errorDesc = findViewById(R.id.main_desc);
        errorBtn = findViewById(R.id.main_btn);
        // Starts hidden until a status is applied; being clickable lets the overlay consume taps
        // so they do not reach views beneath it while it is shown.
        setVisibility(View.GONE);
        setClickable(true);
    }

    /**
     * Text is resolved through the application context held by SourcingBase, not through this
     * view's own context.
     */
    public String getMDSString(int resId) {
        return SourcingBase.getInstance().getApplicationContext().getString(resId);
    }

    public void setLoadingStatus(int loadingStatus) {
        switch (loadingStatus) {
            case NETWORK_ERROR:
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorBtn.setOnClickListener(netErrorClickListener);
                errorTitle.setText(getMDSString(R.string.fy25_home_refactor_no_network_title));
                errorDesc.setText(getMDSString(R.string.fy25_home_refactor_no_network_desc));
                errorBtn.setText(getMDSString(R.string.common_refresh));
                break;
            // Only hides the error panel, so text and listener left by an earlier error state stay
            // on the hidden views.
            case LOADING:
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                break;
            case SERVICE_ERROR:
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorBtn.setOnClickListener(serviceErrorClickListener);
                errorTitle.setText(getMDSString(R.string.fy25_home_refactor_request_error_title));
                errorDesc.setText(getMDSString(R.string.fy25_home_refactor_request_error_desc));
                errorBtn.setText(getMDSString(R.string.common_refresh));
                break;
            // Hides the whole overlay, not just its children, so the content underneath is visible
            // again.
            case SHOW_CONTENT:
                setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only stored here; the button picks it up on the next setLoadingStatus(NETWORK_ERROR) call,
     * not on one already applied.
     */
    public void setNetErrorClickListener(View.OnClickListener netErrorClickListener) {
        this.netErrorClickListener = netErrorClickListener;
    }

    public void setServiceErrorClickListener(View.OnClickListener serviceErrorClickListener) {
        this.serviceErrorClickListener = serviceErrorClickListener;
    }
}
