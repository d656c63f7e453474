package com.galnetra.android.app.activity;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.intl.privacy.PrivacyInterceptor;
import com.alibaba.hermes.im.presenter.PresenterPush;
import com.alibaba.hermes.im.presenter.PresenterPushImpl;
import com.galnetra.android.app.R;
import com.galnetra.work.home.AccioWorkSidebarOpener;
import com.galnetra.work.sidebar.SidebarSettingsLauncher;

import unnamed.QrScanHandler;
import unnamed.SidebarManager;

/**
 * The launcher: hosts the main tabs, the Work home and the Messenger conversation list. Opened by
 * enalibaba://home and enalibaba://sc-home; "frag" picks the tab (Home, Messenger), toATM=true
 * opens Messenger. An enalibaba link given to it from outside goes on to the router.
 */
@RouteScheme(scheme_host = {"home", "sc-home"})
public class MainActivity extends ParentBaseActivity implements MainPageView, AccioWorkSidebarOpener,
        SidebarSettingsLauncher {

    private static final String TAG = "MainActivity";

    public static final String LAUNCH_CLASS_NAME = "com.galnetra.android.app.activity.MainActivity";

    /** True from the main page's creation to its destruction. */
    public static volatile boolean MAIN_ACTIVITY_ALIVE = false;

    public static final String TAB_HOME = "Home";
    public static final String TAB_MESSENGER = "Messenger";

    /** The Work home made by WorkFragmentFactory.createHomeFragment(), and the conversation list. */
    static final String HOME_PAGE = "com.galnetra.work.home.AccioWorkFragment";
    static final String MESSENGER_PAGE = "com.alibaba.hermes.im.fragment.ConversationListFragment";

    private String mCurrentTab;
    /** The launch intent was handled past the privacy gate: a recreated page does not route it again. */
    private boolean mIntentHandled;
    private TextView mHomeTab;
    private TextView mMessengerTab;
    // Shows notifications of the chat messages the signed-in account receives while the app runs.
    private PresenterPush mPresenterPush;

    /** The scan page opened from the sidebar (enalibaba://qr_scan?action=home_scan) answers on this action. */
    static final String ACTION_HOME_SCAN = "home_scan";

    private final QrScanHandler mQrScanHandler = new QrScanHandler(this);
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mQrScanHandler.handleScanResult(intent.getStringExtra("_scan_result"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MAIN_ACTIVITY_ALIVE = true;
        setContentView(R.layout.activity_main);
        mPresenterPush = new PresenterPushImpl();
        mHomeTab = findViewById(R.id.main_tab_home);
        mMessengerTab = findViewById(R.id.main_tab_messenger);
        mHomeTab.setOnClickListener(v -> selectTab(TAB_HOME));
        mMessengerTab.setOnClickListener(v -> selectTab(TAB_MESSENGER));
        LocalBroadcastManager.getInstance(this).registerReceiver(mScanReceiver, new IntentFilter(ACTION_HOME_SCAN));
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getString("currentTab");
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean("intentHandled")) {
            selectTab(mCurrentTab == null ? TAB_HOME : mCurrentTab);
        } else {
            // also the recreation after privacy consent: the intent has not been acted on yet
            handleIntent(getIntent(), mCurrentTab == null ? TAB_HOME : mCurrentTab);
        }
        mIntentHandled = !PrivacyInterceptor.isIntercepting();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenterPush.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentTab", mCurrentTab);
        outState.putBoolean("intentHandled", mIntentHandled);
    }

    @Override
    public void onDestroy() {
        MAIN_ACTIVITY_ALIVE = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanReceiver);
        mPresenterPush.onDestroy();
        super.onDestroy();
    }

    private void handleIntent(Intent intent, String defaultTab) {
        String tab = defaultTab;
        Uri data = intent == null ? null : intent.getData();
        if (data != null && data.isHierarchical()) {
            String host = data.getHost();
            if ("enalibaba".equals(data.getScheme()) && host != null
                    && !"home".equals(host) && !"sc-home".equals(host)) {
                // a link from outside: the main page stays below the page it opens
                selectTab(tab == null ? TAB_HOME : tab);
                RouteConfig.getInstance().getRouter().jumpPage(this, data.toString());
                return;
            }
            String frag = data.getQueryParameter("frag");
            if (!TextUtils.isEmpty(frag)) {
                tab = frag;
            }
            if ("true".equals(data.getQueryParameter("toATM"))) {
                tab = TAB_MESSENGER;
            }
        }
        if (intent != null && intent.hasExtra("frag")) {
            tab = intent.getStringExtra("frag");
        }
        if (intent != null && intent.getBooleanExtra("toATM", false)) {
            tab = TAB_MESSENGER;
        }
        if (tab != null) {
            selectTab(tab);
        }
    }

    /**
     * Shows the tab's page; an unknown tab name shows Home.
     */
    public void selectTab(String tab) {
        if (!TAB_MESSENGER.equalsIgnoreCase(tab)) {
            tab = TAB_HOME;
        } else {
            tab = TAB_MESSENGER;
        }
        mHomeTab.setSelected(TAB_HOME.equals(tab));
        mMessengerTab.setSelected(TAB_MESSENGER.equals(tab));
        if (tab.equals(mCurrentTab) && getSupportFragmentManager().findFragmentByTag(tab) != null) {
            return;
        }
        mCurrentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (!tab.equals(fragment.getTag())) {
                transaction.hide(fragment);
            }
        }
        Fragment page = fm.findFragmentByTag(tab);
        if (page == null) {
            page = createPage(TAB_HOME.equals(tab) ? HOME_PAGE : MESSENGER_PAGE);
            if (page != null) {
                transaction.add(R.id.main_container, page, tab);
            }
        } else {
            transaction.show(page);
        }
        transaction.commitAllowingStateLoss();
        View empty = findViewById(R.id.main_page_empty);
        empty.setVisibility(page == null ? View.VISIBLE : View.GONE);
    }

    public String getCurrentTab() {
        return mCurrentTab;
    }

    private Fragment createPage(String className) {
        if (PrivacyInterceptor.isIntercepting()) {
            // the app has not started yet: the pages come when the activity is recreated after consent
            return null;
        }
        try {
            return getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), className);
        } catch (Exception e) {
            // the page's module is not in this build
            Log.w(TAG, "page not available: " + className);
            return null;
        }
    }

    /** The Work home's menu button: the work sidebar in this page's drawer, as the chat screen has it. */
    @Override
    public void openAccioWorkSidebar() {
        SidebarManager.showSidebar(this, R.id.main_sidebar_container);
        SidebarManager.openSidebar(this);
    }

    @Override
    public void openSettings(Context context) {
        SidebarManager.showSettings(this);
    }

    @Override
    public void openNotifications(Context context) {
        RouteConfig.getInstance().getRouter().jumpPage(this, "enalibaba://msgBoxList?");
    }

    @Override
    public void showScanResultDialog(String content) {
        new AlertDialog.Builder(this)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
