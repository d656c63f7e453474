/*
 * Base login screen that puts the provider's current language into its context and builds a shared
 * shell (toolbar, optional background image, content area) into which a subclass inflates its own
 * layout. Progress, alert, toast and snackbar calls go to an externally supplied dialog helper
 * when one could be created, otherwise to an ActivityUIHelper or a plain Snackbar. onCreate fixes
 * the order: theme before super.onCreate, then dialog helper and optional login receiver, then
 * views, toolbar, the initViews hook, keyboard listener and status bar styling. Keyboard requests
 * made before the window has focus are stored and replayed when focus arrives.
 */
package com.ali.user.mobile.icbu.base.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.dataprovider.DataProvider;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.ui.StatusBarHelper;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.LoginApprearanceExtensions;
import com.ali.user.mobile.helper.ActivityUIHelper;
import com.ali.user.mobile.helper.IDialogHelper;
import com.ali.user.mobile.log.TLogAdapter;
import com.alibaba.intl.android.material.bar.ImmersionBar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import unnamed.ActivityLocaleHelper;
import unnamed.ThemeUtils;

public class IcbuBaseActivity extends AppCompatActivity {

    public static final int FIND_PASSWORD_REQUEST_CODE = 65537;

    private static final String TAG = "login.IcbuBaseActivity";
    /**
     * Holds the aliuser_content container; setupViews adds the layout from getLayoutContent here.
     */
    protected ViewGroup mContentView;
    /**
     * Root aliuser_main_content group: parent for layout params when inflating, and the toolbar
     * goes in at index 0.
     */
    protected ViewGroup mViewGroup;
    protected ActivityUIHelper mActivityHelper;
    protected Toolbar mToolbar;
    /**
     * Read only once, in onCreate, so a subclass must set it before then to get the login
     * receiver.
     */
    protected boolean isLoginObserver;
    //专用观察者模式接收登录成功通知
    protected BroadcastReceiver mLoginReceiver;

    /**
     * Mirrors the last value passed to onWindowFocusChanged; showInputMethodPannel uses it to
     * decide between showing now and deferring.
     */
    private boolean hasFocus;
    /**
     * Set when a keyboard request arrives without focus; cleared only after invokeInputMethod's
     * posted task succeeds.
     */
    private boolean waitForFocus;
    private View waitForFocusView;
    private ImageView mBgImageView;

    /**
     * Created lazily on the first renderImmersionState and reused after that.
     */
    private ImmersionBar mImmersionBar;

    /**
     * Stays null unless the appearance extensions supply a class that can be instantiated; while
     * null, every UI method falls back to mActivityHelper.
     */
    protected IDialogHelper mDialogHelper;
    private boolean mIsBuyerApp = true;


    @Override
    public void attachBaseContext(Context newBase) {
        Context context = newBase;
        if (DataProviderFactory.getDataProvider() instanceof DataProvider) {
            try {
                Locale currentLanguage = DataProviderFactory.getDataProvider().getCurrentLanguage();
                Configuration configuration = new Configuration();
                configuration.setLocale(currentLanguage);
                LocaleList localeList = new LocaleList(currentLanguage);
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);


                // Must run before the activity's resources are first read, which is why it sits in
                // attachBaseContext ahead of super.
                applyOverrideConfiguration(configuration);
                context = newBase.createConfigurationContext(configuration);
            } catch (Exception e) {
                TLogAdapter.i("updateResourceWhenActivityAttach", e.toString());
            }
        }

        super.attachBaseContext(context);
        ActivityLocaleHelper.apply(this);
    }

    /**
     * Colours the status bar with the surface colour, using dark icons in light mode and light
     * icons in dark mode; runs last in onCreate so the views already exist.
     */
    private void renderImmersionState() {
        if (mImmersionBar == null) {
            mImmersionBar = ImmersionBar.with(this);
        }
        int bgColorRes = R.color.accio_surface_1;

        mImmersionBar
                .fitsSystemWindows(true)
                .statusBarColor(bgColorRes)
                .statusBarDarkFont(!ThemeUtils.isDarkMode());

        mImmersionBar.init();
    }

    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Hook that subclasses override to supply the layout placed inside mContentView.
     */
    public int getLayoutContent() {
        return R.layout.aliuser_activity_parent_default_content;
    }

    private final void setupViews() {
        setContentView(R.layout.aliuser_activity_parent_material);
        mViewGroup = (ViewGroup) findViewById(R.id.aliuser_main_content);
        mBgImageView = (ImageView) findViewById(R.id.aliuser_main_content_image_bg);
        mContentView = (ViewGroup) findViewById(R.id.aliuser_content);
        // Inflated against mViewGroup for layout params but not attached there; it is added to
        // mContentView on the next line.
        ViewGroup contentParent = (ViewGroup) this.getLayoutInflater().inflate(getLayoutContent(), mViewGroup, false);
        mContentView.addView(contentParent);
    }

    /**
     * Empty hook, called after setupViews and initToolBar so a subclass can use mContentView and
     * mToolbar.
     */
    public void initViews() {

    }

    /**
     * Called before super.onCreate so the theme is in place when the window is created; subclasses
     * may override it.
     */
    public void setDefaultTheme() {
        setTheme(R.style.AliUserMaterialAppThemeBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setDefaultTheme();
        try {
            // A failure here is only logged and the rest of setup still runs.
            super.onCreate(savedInstanceState);
        } catch (Throwable e) {
            TLogAdapter.e(TAG, e.toString());
        }
        onLanguageSwitchNotify();
        if (AliUserLogin.mAppreanceExtentions != null && AliUserLogin.mAppreanceExtentions.getDialogHelper() != null) {
            try {
                // newInstance needs a public no-argument constructor; any failure leaves
                // mDialogHelper null and the fallback in use.
                mDialogHelper = (IDialogHelper) AliUserLogin.mAppreanceExtentions.getDialogHelper().newInstance();
            } catch (Throwable e) {
            }
        }
        mActivityHelper = new ActivityUIHelper(this);
        if (isLoginObserver) {
            mLoginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TLogAdapter.d(TAG, "onReceive action=" + (intent == null ? "" : intent.getAction()));
                    // Only the login success action finishes this screen; other actions are logged
                    // and ignored.
                    if ("com.ali.user.sdk.login.SUCCESS".equals(intent.getAction())) {
                        finish();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLoginReceiver, new IntentFilter("com.ali.user.sdk.login.SUCCESS"));
        }
        // setupViews must come first because initToolBar inserts into mViewGroup and the later
        // steps need the content view.
        setupViews();
        initToolBar();
        initViews();
        setListenerToRootView();
        setStatusBarMode();
        renderImmersionState();
    }


    public boolean isNavIconLeftBack() {
        return true;
    }

    public void initToolBar() {
        try {
            ViewGroup toolbarParent = (ViewGroup) this.getLayoutInflater().inflate(R.layout.aliuser_icbu_toolbar, mViewGroup, false);
            mToolbar = (Toolbar) toolbarParent.findViewById(R.id.aliuser_toolbar);
            // If the layout already starts with an AppBarLayout, the inflated toolbar layout is
            // not added.
            if (!(mViewGroup.getChildAt(0) instanceof AppBarLayout)) {
                mViewGroup.addView(toolbarParent, 0);
            }
            setSupportActionBar(mToolbar);

            if (isNavIconLeftBack()) {
                setNavigationBackIcon();
            } else {
                setNavigationCloseIcon();
            }
            // Hides the keyboard, then goes back through the OnBackPressedDispatcher so any
            // registered back callbacks run.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideInputMethodPannel(view);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            });
            LoginApprearanceExtensions actionBarDecorator = AliUserLogin.mAppreanceExtentions;
            // 如果设置不显示toolbar，则调用actionBar.hide方法
            if (actionBarDecorator != null && !actionBarDecorator.isNeedToolbar()) {
                getSupportActionBar().hide();
            }
        } catch (Exception e) {
        }
    }

    public void setNavigationCloseIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.aliuser_icbu_actionbar_close);
        }
    }

    public void setNavigationBackIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.aliuser_icbu_actionbar_back1);
        }
    }

    /**
     * Reveals the background image view, which is hidden until this is called.
     */
    public void setContainerBackground(int resID) {
        if (mBgImageView != null) {
            mBgImageView.setVisibility(View.VISIBLE);
            mBgImageView.setImageResource(resID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the UI helper and the login receiver registered in onCreate.
        if (mActivityHelper != null) {
            mActivityHelper.finish();
        }
        if (mLoginReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLoginReceiver);
        }
    }

    /**
     * Relies on mActivityHelper from onCreate whenever no dialog helper was created; the same
     * split holds for the three methods below.
     */
    public void showProgress(String message) {
        if (mDialogHelper != null) {
            mDialogHelper.showProgressDialog(this, message, true);
        } else {
            mActivityHelper.showProgress(message);
        }
    }

    public void dismissProgressDialog() {
        if (mDialogHelper != null) {
            mDialogHelper.dismissProgressDialog();
        } else {
            mActivityHelper.dismissProgressDialog();
        }
    }

    public void alert(final String title, final String message, final String okStr, final DialogInterface.OnClickListener okL,
                      final String cancelStr, final DialogInterface.OnClickListener cancelL) {
        if (mDialogHelper != null) {
            this.mDialogHelper.alert(this, title, message, okStr, okL, cancelStr, cancelL);
        } else {
            mActivityHelper.alert(title, message, okStr, okL, cancelStr, cancelL);
        }
    }

    public void toast(final String message, final int duration) {
        if (mDialogHelper != null) {
            this.mDialogHelper.toast(this, message, duration);
        } else {
            mActivityHelper.toast(message, duration);
        }
    }

    public void snackBar(View view, String msg, int length, String actionStr, View.OnClickListener actionListener) {
        if (mDialogHelper != null) {
            this.mDialogHelper.snackBar(view, msg, length, actionStr, actionListener);
        } else {
            // Fallback without a dialog helper: a material Snackbar on the given view with one
            // action.
            Snackbar.make(view, msg, length).setAction(actionStr, actionListener).show();
        }
    }

    /**
     * 调起输入法
     */
    public void showInputMethodPannel(View panelView) {
        // With focus the keyboard is shown at once; otherwise the view is stored for
        // onWindowFocusChanged, and a later call before focus replaces it.
        if (hasFocus) {
            invokeInputMethod(panelView);
        } else {
            waitForFocus = true;
            waitForFocusView = panelView;
        }
    }

    /**
     * 隐藏输入法
     */
    public void hideInputMethodPannel(View focsedView) {
        // A null view is ignored; HIDE_NOT_ALWAYS leaves a keyboard that was explicitly forced
        // open.
        if (focsedView != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focsedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
        }
    }

    private void invokeInputMethod(final View panelView) {
        // Posted to the decor view so focus is requested after the current layout pass.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    panelView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(panelView, 0);
                    // Reached only if focus and showSoftInput did not throw; otherwise
                    // waitForFocus stays set and the next focus gain tries again.
                    waitForFocus = false;
                    dismissProgressDialog();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        // Replays a keyboard request that came in while the window was unfocused.
        if (hasFocus && waitForFocus) {
            invokeInputMethod(waitForFocusView);
        }
    }

    public void setStatusBarMode() {
        try {
            // Missing appearance extensions default to the dark status bar mode.
            if (AliUserLogin.mAppreanceExtentions == null || AliUserLogin.mAppreanceExtentions.isNeedDarkStatusBarMode()) {
                StatusBarHelper.setStatusBarMode(this, true);
            } else if (AliUserLogin.mAppreanceExtentions != null && !AliUserLogin.mAppreanceExtentions.isNeedDarkStatusBarMode()) {
                StatusBarHelper.setStatusBarMode(this, false);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keyboard visibility as seen on the previous layout pass.
     */
    boolean isOpened = false;

    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The progress dialog is dismissed on every layout pass while the keyboard is
                // visible.
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activityRootView);
                // Null insets, for example before the view is attached, count as a hidden
                // keyboard.
                if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    dismissProgressDialog();
                    boolean wasOpened = isOpened;
                    isOpened = true;
                } else {
                    if (isOpened) {
                        isOpened = false;
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the provider's language after a configuration change.
        onLanguageSwitchNotify();
    }

    public void onLanguageSwitchNotify() {
        // Acts only when mIsBuyerApp is false and the provider is a DataProvider. It edits the
        // resources' own Configuration in place and pushes it back with updateConfiguration.
        if (!mIsBuyerApp && DataProviderFactory.getDataProvider() instanceof DataProvider) {
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(DataProviderFactory.getDataProvider().getCurrentLanguage());
            if (configuration.locale != null) {
                TLogAdapter.i(TAG, "current language = " + configuration.locale.toString());
                getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            } else {
                TLogAdapter.i(TAG, "current language = null");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on resume picks up a language chosen while the screen was in the background.
        onLanguageSwitchNotify();
    }
}
