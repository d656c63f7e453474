package com.alibaba.hermes.im;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentSecondaryActivity;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

/**
 * Base of the messenger's secondary pages (chat, chat settings, history, forward): a toolbar page
 * whose track info the subclass builds once into mPageTrackInfo.
 */
public class ActivityAtmBase extends ParentSecondaryActivity {

    protected PageTrackInfo mPageTrackInfo;

    /** Gives the toolbar the messenger's look: the surface colour with dark title text. */
    public void changeToolbarStyle() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.accio_surface_1));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.accio_on_primary));
    }

    /** Layout params of the toolbar's custom view; null keeps the inflated ones. */
    public Toolbar.LayoutParams getToolbarCustomViewLayoutParams() {
        return null;
    }

    /** Whether an incoming IM notification is shown while this page is open. */
    public boolean isShowImNotificationInThisPage() {
        return true;
    }

    /** Whether the menu icons are tinted with the toolbar colour. */
    public boolean needTintMenuIcon() {
        return true;
    }
}
