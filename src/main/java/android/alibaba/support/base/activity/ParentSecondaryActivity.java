package android.alibaba.support.base.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.galnetra.android.app.R;

/**
 * A secondary screen: a toolbar with the screen's title and a back arrow above the screen's
 * own content. Subclasses name their content layout and set up head (toolbar) and body.
 */
public class ParentSecondaryActivity extends ParentBaseActivity {

    protected Toolbar mToolbar;
    /** The screen's root view (the entire layout) and a handler for the screen's own posts. */
    protected ViewGroup mViewGroup;
    protected android.os.Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRuntimeEnv();
        setContentView(getEntireLayout());
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0 && content.getChildAt(0) instanceof ViewGroup) {
            mViewGroup = (ViewGroup) content.getChildAt(0);
        }
        int layoutContent = getLayoutContent();
        ViewGroup body = findViewById(R.id.id_body_parent_secondary);
        // the body is the screen's content view (ParentBaseActivity.mContentView), which screens
        // such as the hybrid page lay out and add to
        if (body != null) {
            mContentView = body;
        }
        if (layoutContent != 0 && body != null) {
            LayoutInflater.from(this).inflate(layoutContent, body, true);
        }
        View toolbar = findViewById(R.id.id_toolbar_parent_secondary);
        if (getAppbarLayout() != 0 && toolbar != null && toolbar.getParent() instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) toolbar.getParent();
            root.addView(LayoutInflater.from(this).inflate(getAppbarLayout(), root, false), root.indexOfChild(toolbar) + 1);
        }
        initHeadControl();
        initBodyControl();
        mBottomContainer = findViewById(R.id.id_bottom_parent_secondary);
        int bottombarLayout = getBottombarLayout();
        if (bottombarLayout != 0 && mBottomContainer instanceof ViewGroup) {
            LayoutInflater.from(this).inflate(bottombarLayout, (ViewGroup) mBottomContainer, true);
            mBottomContainer.setVisibility(View.VISIBLE);
            initBottomControl();
        }
    }

    /** The bar pinned to the bottom over the body (gone unless getBottombarLayout names one). */
    protected View mBottomContainer;

    /** The screen's bottom bar content, or 0 for none. */
    public int getBottombarLayout() {
        return 0;
    }

    /** Called after the bottom bar is inflated (only when there is one). */
    public void initBottomControl() {
    }

    public View getBottomContainer() {
        return mBottomContainer;
    }

    /**
     * Called before any view is created.
     */
    public void initRuntimeEnv() {
    }

    /**
     * The whole screen: a toolbar over a body that receives getLayoutContent.
     */
    public int getEntireLayout() {
        return R.layout.activity_parent_secondary;
    }

    /**
     * The screen's own content, or 0 for none.
     */
    public int getLayoutContent() {
        return 0;
    }

    /**
     * A bar shown between the toolbar and the content (e.g. tabs), or 0 for none.
     */
    public int getAppbarLayout() {
        return 0;
    }

    /**
     * Which of the common menu items the screen shows (a bit set); 0 for none.
     */
    public int getMenuDisplayFlag() {
        return 0;
    }

    public String getActivityNavTitle() {
        return null;
    }

    /**
     * Shows the given title in the toolbar (once the head is set up).
     */
    public void setActivityNavTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    public void initHeadControl() {
        mToolbar = findViewById(R.id.id_toolbar_parent_secondary);
        if (mToolbar == null) {
            return;
        }
        CharSequence title = getActivityNavTitle();
        mToolbar.setTitle(title != null ? title : getTitle());
        mToolbar.setNavigationIcon(R.drawable.ic_nav_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavIconLeftClickAction();
            }
        });
        if (getToolbarLayout() != 0) {
            LayoutInflater.from(this).inflate(getToolbarLayout(), mToolbar, true);
        }
        if (isNeedToolbarCustomView() && getToolbarCustomViewLayout() != 0) {
            LayoutInflater.from(this).inflate(getToolbarCustomViewLayout(), mToolbar, true);
        }
    }

    /**
     * Screens with their own toolbar content (e.g. a title spinner) return true and name its
     * layout in getToolbarCustomViewLayout.
     */
    public boolean isNeedToolbarCustomView() {
        return false;
    }

    public int getToolbarCustomViewLayout() {
        return 0;
    }

    /**
     * The toolbar (material) header is the one this app draws, so selectors use its spinner.
     */
    public boolean isMaterialDesign() {
        return true;
    }

    /**
     * Extra toolbar content (e.g. a title with a menu), or 0 for none.
     */
    public int getToolbarLayout() {
        return 0;
    }

    public void onNavIconLeftClickAction() {
        onBackPressed();
    }

    /**
     * Pages with an action at the right of the toolbar (their options menu) return true; its tap
     * comes to onNavIconRightClickAction.
     */
    public boolean isNeedNavIconRight() {
        return false;
    }

    public void onNavIconRightClickAction() {
    }

    public ParentSecondaryActivity getActivityParentSecondary() {
        return this;
    }

    public void setNavigationBackIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_nav_back);
        }
    }

    public void setNavigationCloseIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_nav_close);
        }
    }

    public void initBodyControl() {
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Called after the screen has been rotated to the given rotation.
     */
    public void onScreenRotateAfter(int rotation) {
    }
}
