/*
 * Lets the user pick up to a given number of files and returns them to the caller as a result
 * under "REQUEST_NAME_LOCAL_FILE_CARD". When the TargetSDK30 flag is on and the device runs
 * Android Q or later, onCreate launches the system document picker through
 * SystemFileExplorerDataSource. onActivityResult then queries the chosen URIs on a background job
 * and passes the items to send. Otherwise, once the media permissions are granted, the screen
 * hosts a FileChooserFragment. A toolbar popup switches its root directory, and the back key first
 * climbs the folder tree. The launching URI's maxCount, finishButtonType and returnJson query
 * parameters configure the selection limit, the fragment's finish button and the result format.
 */
package com.alibaba.hermes.im.ui.filechooser;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.PopupMenu;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.hermes.im.ui.filechooser.data.source.SystemFileExplorerDataSource;
import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.intl.core.compat.EnvironmentCompat;
import com.alibaba.openatm.util.ImLog;

import java.util.ArrayList;
import java.util.List;

import unnamed.MediaPermissionUtil;
import unnamed.ToastHelper;

/**
 * 文件选择窗口
 * TargetSDK30 下使用系统 DocumentExplorer 选择文件
**/
@RouteScheme(scheme_host = "FileChooser")
public class FileChooserActivity extends BaseParentSecondaryActivity implements View.OnClickListener {
    //系统的文件资源选择器回调
    private static final int OPEN_DOCUMENT_REQUEST_CODE = 100;
    private FileChooserFragment mFragment;
    /**
     * Defaults to 5 and is replaced by the maxCount query parameter when it parses as an integer.
     */
    private int mMaxSelectFiles = 5;
    private String mFinishButtonType = "send";
    /**
     * Chooses the result format in send: a JSON string when true, a parcelable list when false.
     */
    private boolean mReturnJson;
    private ImageView mNavIcon;
    private TextView mNavText;
    /**
     * Set in onCreate when the system picker path is taken; addFragment checks it so the in-app
     * browser is not added as well.
     */
    private boolean isSystemFileExplorer = false;
    private SystemFileExplorerDataSource mFileExplorerDataSoure;

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment can move up one folder, the back press is consumed. Otherwise the
        // callback disables itself and re-dispatches, so the default handling runs instead of
        // looping back into this callback, and then re-enables itself for later presses.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 先在文件夹层级中返回上一级，已在根目录时交给默认返回处理
                if (mFragment != null && mFragment.backToParentDir()) {
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        //TargetSdk30适配，截获文件选择器请求
        if (EnvironmentCompat.isEnableTargetSDK30() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isSystemFileExplorer = true;
            mFileExplorerDataSoure = SystemFileExplorerDataSource.buildInstance();
            if (mFileExplorerDataSoure.startSystemDocumentExplorerForResult(FileChooserActivity.this, OPEN_DOCUMENT_REQUEST_CODE)) {
                return;
            }
        }
        overridePendingTransition(R.anim.anim_window_slide_bottom_in, R.anim.anim_window_slide_bottom_out);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        mNavText = findViewById(R.id.id_toolbar_choose_tv);
        mNavIcon = findViewById(R.id.id_toolbar_choose_arrow);
        findViewById(R.id.id_toolbar_choose_layout).setOnClickListener(this);
        mNavText.setText(R.string.chat_file_chooser_default);
    }

    @Override
    public void onNavIconLeftClickAction() {
        finish();
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_hermes_file_chooser;
    }

    @Override
    public int getToolbarLayout() {
        return R.layout.toolbar_with_choose_menu;
    }

    /**
     * Reads the launch options from the route URI. A non-numeric maxCount, such as "abc", is
     * ignored and the limit stays at 5, while "maxCount=9" sets it to 9. Missing parameters keep
     * their defaults.
     */
    @Override
    public void initRuntimeEnv() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            String maxCount = uri.getQueryParameter("maxCount");
            if (!TextUtils.isEmpty(maxCount)) {
                try {
                    mMaxSelectFiles = Integer.parseInt(maxCount);
                } catch (Exception e) {
                }
            }
            String finishButtonType = uri.getQueryParameter("finishButtonType");
            if (!TextUtils.isEmpty(finishButtonType)) {
                mFinishButtonType = finishButtonType;
            }
            mReturnJson = uri.getBooleanQueryParameter("returnJson", false);
        }
    }

    @Override
    public boolean isNavIconLeftBack() {
        return false;
    }

    /**
     * The in-app browser is added only after the media permissions succeed. A failure shows a
     * toast and closes the screen, and the never-ask-again callback does nothing.
     */
    @Override
    public void initBodyControl() {
        super.initBodyControl();
        OnPermissionResultListener permissionResultListener = new OnPermissionResultListener() {
            @Override
            public void onNotAskAgain(String[] permissionNotAllow) {
            }

            @Override
            public void onSucceed(String[] permissionSucceed) {
                addFragment();
            }


            @Override
            public void onFailed(String[] permissionFailed) {
                ToastHelper.showToast(FileChooserActivity.this, R.string.atm_external_storage_permission_failed);
                finish();
            }
        };

        List<String> permissionsList = MediaPermissionUtil.buildMediaPermissionList(getApplicationContext(), false, true);
        String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
        checkPermission(permissionResultListener, permissions);
    }

    /**
     * commitNowAllowingStateLoss attaches the fragment synchronously, so mFragment is usable
     * immediately. It also tolerates running from a permission callback after the state has been
     * saved.
     */
    private void addFragment() {
        if (isSystemFileExplorer) {
            return;
        }
        mFragment = FileChooserFragment.newInstance(mMaxSelectFiles, mFinishButtonType);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.file_chooser_fragment_container, mFragment)
                .commitNowAllowingStateLoss();
    }

    private void cancelSend() {
        // The empty Intent is returned with RESULT_CANCELED so the caller always gets a result,
        // even when nothing was picked.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        boolean isPrintDebug = runtimeContext.isDebug() || runtimeContext.isHttpsHook();
        if (isPrintDebug) {
            ImLog.dMsg("Target30", "FileChooser.onActivityResult----------------->>>requestCode=" + requestCode + ",resultCode=" + resultCode);
        }
        // 响应每个Activity的请求返回结果
        if (requestCode == OPEN_DOCUMENT_REQUEST_CODE) {
            //使用系统的资源选择器没有选择，则直接退出该页面
            if (resultCode != Activity.RESULT_OK || data == null) {
                cancelSend();
                return;
            }

            final List<Uri> documentPathList = new ArrayList<>();
            // A multi-selection arrives as ClipData with one URI per item; a single pick arrives
            // in getData().
            ClipData clipData = data.getClipData();
            //选择多个
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    documentPathList.add(clipData.getItemAt(i).getUri());
                }
            } else {
                //选择单个
                Uri dataUri = data.getData();
                documentPathList.add(dataUri);
            }
            if (isPrintDebug) {
                ImLog.dMsg("Target30", "FileChooser.onActivityResult----------------->>>data:" + documentPathList.size());
            }
            // The query runs on a background job behind a loading dialog. The dialog is dismissed
            // on both the success and the error path, and an error cancels the whole selection.
            if (resultCode == Activity.RESULT_OK && mFileExplorerDataSoure != null && documentPathList.size() != 0) {
                showDialogLoading();
                TaskFactory.forJob(new Job<ArrayList<FileChooserItem>>() {
                    @RequiresApi(Build.VERSION_CODES.Q)
                    @Override
                    public ArrayList<FileChooserItem> doJob() throws Exception {
                        return mFileExplorerDataSoure.query(documentPathList);
                    }
                }).error(new android.nirvana.core.async.contracts.Error() {
                    @Override
                    public void error(Exception e) {
                        if (isPrintDebug) {
                            ImLog.dMsg("Target30", "FileChooser.error----------------->>>", e);
                        }
                        dismissDialogLoading();
                        cancelSend();
                    }
                }).success(new Success<ArrayList<FileChooserItem>>() {
                    @Override
                    public void result(ArrayList<FileChooserItem> result) {
                        dismissDialogLoading();
                        send(result);
                    }
                }).fire();


            } else {
                cancelSend();
            }
        } else {
            // Results for any other request code are forwarded to the superclass, and the activity
            // then closes.
            super.onActivityResult(requestCode, resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_toolbar_choose_layout) {
            showPopupMenu(view);
        }
    }

    /**
     * Switches the fragment's root between the default location (true) and storage (false) and
     * updates the toolbar label to match. The arrow icon points up while the menu is shown and is
     * reset on dismiss.
     */
    private void showPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_file_chooser, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_file_chooser_default) {
                    mNavText.setText(R.string.chat_file_chooser_default);
                    if (mFragment != null) {
                        mFragment.switchRootDirPath(true);
                    }
                } else if (menuItem.getItemId() == R.id.menu_file_chooser_storage) {
                    mNavText.setText(R.string.chat_file_chooser_storage);
                    if (mFragment != null) {
                        mFragment.switchRootDirPath(false);
                    }
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                mNavIcon.setImageResource(R.drawable.ic_toolbar_choose_arrow_down);
            }
        });
        popupMenu.show();
        mNavIcon.setImageResource(R.drawable.ic_toolbar_choose_arrow_up);
    }

    /**
     * The result key is the same in both formats; only the value type depends on mReturnJson. The
     * send click is tracked after finish() is called.
     */
    public void send(ArrayList<FileChooserItem> fileChooseList) {
        Intent intent = new Intent();
        if (mReturnJson) {
            String json = JSON.toJSONString(fileChooseList);
            intent.putExtra("REQUEST_NAME_LOCAL_FILE_CARD", json);
        } else {
            intent.putParcelableArrayListExtra("REQUEST_NAME_LOCAL_FILE_CARD", fileChooseList);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_File_SendClick");
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily on first use, with Behavix tracking turned off for this page.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("FileChooser");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }
}
