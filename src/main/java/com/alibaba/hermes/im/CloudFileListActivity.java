/*
 * Shows cloud-drive files as a paged, pull-to-refresh list that either opens a file's detail page
 * (mode 0) or lets the user check files and send them as file cards to a chat partner (mode 1).
 * initRuntimeEnv reads the mode, the selection limit and the two login ids from intent extras and
 * the route URI, and the init methods then build the list and bottom bar from that mode. onCreate
 * starts loadFirstPage, which uses the prefetched first page when it can and otherwise asks
 * CloudFileListPresenter to refresh. onRequestCloudFileList takes each page and pages onward by
 * creation time. Sending goes through ForwardPresenterImpl, and onFinish returns the card URLs to
 * the caller as the activity result.
 */
package com.alibaba.hermes.im;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.hermes.im.adapter.CloudFileListAdapter;
import com.alibaba.hermes.im.cloud.QueryPersonCloudFileListParallel;
import com.alibaba.hermes.im.cloud.presenter.CloudFileListPresenter;
import com.alibaba.hermes.im.util.ImSettingsUtils;
import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.im.common.model.cloud.CloudFileList;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.im.common.presenter.ForwardPresenterImpl;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.alibaba.openatm.util.ImUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ContextMenuDialog;
import unnamed.SignInRequiredInterceptor;

/**
 * Before opening, the route runs SignInRequiredInterceptor and QueryPersonCloudFileListParallel; the
 * second starts the first-page query that loadFirstPage picks up.
 */
@RouteScheme(scheme_host = "cloudDiskFileList",
        before = {SignInRequiredInterceptor.class, QueryPersonCloudFileListParallel.class})
public class CloudFileListActivity extends BaseParentSecondaryActivity implements
        OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        RecyclerViewExtended.OnLoadMoreListener, View.OnClickListener,
        CloudFileListAdapter.OnItemCheckedChangedListener, SendCallback {

    public static final String INTENT_EXTRA_FROM_LOGIN_ID = "fromLoginId";
    public static final String INTENT_EXTRA_TO_LOGIN_ID = "toLoginId";
    public static final String INTENT_EXTRA_MODE = "pageMode";
    public static final String INTENT_EXTRA_MAX_SELECT_COUNT = "maxSelectCount";

    private CloudFileListAdapter mAdapter;
    private RecyclerViewExtended mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ViewStub mEmptyViewStub;
    private View mEmptyView;
    private Button mSendButton;
    private TextView mSendCountTextView;
    // Upper bound on checked files in mode 1; it stays 5 unless the intent extra or a non-zero URI
    // parameter replaces it.
    private int maxSelectCount = 5;
    // Set in initRuntimeEnv and read by the title, the adapter, the bottom bar and the click
    // handlers.
    private int mMode = 0;
    private String mFromLoginId;
    private String mToLoginId;

    // Non-null while the end-of-list footer is attached; onRefresh detaches and clears it so
    // addFooterView can attach a fresh one.
    private View mFooterView;

    private CloudFileListPresenter mPresenter;
    // Creation time of the last loaded file, passed to loadMoreCloudFileList as the paging cursor;
    // it is -1 until a non-empty page arrives.
    private long mStartTime = -1;
    // Held so an open preview menu can be dismissed before a new one replaces it, and again when
    // the activity is destroyed.
    private ContextMenuDialog mPreviewDialog;

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public String getActivityNavTitle() {
        // Selection mode gets the "select files" title; every other mode value gets the plain
        // drive title.
        if (mMode == 1) {
            return getResources().getString(R.string.tools_alicould_drive_select_files);
        } else {
            return getResources().getString(R.string.tools_alicould_drive);
        }
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_cloud_file_list;
    }

    @Override
    public int getBottombarLayout() {
        return R.layout.layout_bottom_cloud_file_list;
    }

    @Override
    public void initBodyControl() {
        super.initBodyControl();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_in_cloud_file_list);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerViewExtended) findViewById(R.id.id_recycler_in_cloud_file_list);
        mEmptyViewStub = (ViewStub) findViewById(R.id.id_stub_empty_in_cloud_file_list);
        mEmptyView = findViewById(R.id.id_empty_view_in_cloud_file_list);

        // Exceptions thrown during a layout pass are caught and dropped here instead of
        // propagating out of the RecyclerView.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {

                } catch (Exception e) {

                }
            }
        });
        mAdapter = new CloudFileListAdapter(this);
        // The adapter's browse mode and the bottom padding below both come from mMode as it stands
        // when this method runs.
        mAdapter.setBrowseMode(mMode);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemCheckedChangedListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnLoadMoreListener(this);

        // Mode 1, the only mode with a visible bottom bar, gets dimen_standard_s12 of bottom
        // padding; other modes get 0, which replaces any bottom padding from the layout.
        int paddingBottom = 0;
        if (mMode == 1) {
            paddingBottom = getResources().getDimensionPixelOffset(R.dimen.dimen_standard_s12);
        }
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), paddingBottom);
    }

    @Override
    public void initBottomControl() {
        super.initBottomControl();

        mSendButton = (Button) findViewById(R.id.id_bt_bottom_cloud_file_list);
        mSendCountTextView = (TextView) findViewById(R.id.id_tv_count_bottom_cloud_file_list);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getBottomContainer().getLayoutParams();
        // Clearing the CoordinatorLayout behavior detaches the bottom container from any
        // scroll-driven behavior the layout would give it.
        layoutParams.setBehavior(null);
        mSendButton.setOnClickListener(this);
        View bottomView = getBottomContainer();
        if (bottomView != null) {
            // The send bar is visible in selection mode only.
            if (mMode == 1) {
                bottomView.setVisibility(View.VISIBLE);
            } else {
                bottomView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();

        mPresenter = new CloudFileListPresenter(this);

        Intent intent = getIntent();
        try {
            // Intent extras are applied first, and the URI query parameters below override them
            // when present and non-zero. For example, an extra pageMode of 0 with ?pageMode=1
            // leaves mMode at 1.
            if (intent.hasExtra(INTENT_EXTRA_MODE)) {
                mMode = intent.getIntExtra(INTENT_EXTRA_MODE, 0);
            }
            if (intent.hasExtra(INTENT_EXTRA_MAX_SELECT_COUNT)) {
                maxSelectCount = intent.getIntExtra(INTENT_EXTRA_MAX_SELECT_COUNT, 5);
            }
            Uri uri = intent.getData();
            if (uri != null) {
                // The login ids are read first; a missing pageMode or maxSelectCount counts as 0.
                mFromLoginId = uri.getQueryParameter(INTENT_EXTRA_FROM_LOGIN_ID);
                mToLoginId = uri.getQueryParameter(INTENT_EXTRA_TO_LOGIN_ID);

                String modeValue = uri.getQueryParameter(INTENT_EXTRA_MODE);
                // A non-numeric value makes parseInt throw. The catch below then skips every later
                // assignment, so a bad pageMode also leaves maxSelectCount at its extra or default
                // value.
                int mode = TextUtils.isEmpty(modeValue) ? 0 : Integer.parseInt(modeValue);
                if (mode != 0) {
                    mMode = mode;
                }
                String countValue = uri.getQueryParameter(INTENT_EXTRA_MAX_SELECT_COUNT);
                int count = TextUtils.isEmpty(countValue) ? 0 : Integer.parseInt(countValue);
                if (count != 0) {
                    maxSelectCount = count;
                }
            }
        } catch (Exception e) {
            // nothing
        }
    }

    @Override
    public boolean isNeedDisplayNetworkUnavailable() {
        return true;
    }

    /**
     * 0, 正常模式
     * 1, 选择模式
     */
    @Override
    public void onItemClick(View view, int position) {
        // Taps open the detail page only in browse mode; in selection mode, checking goes through
        // onItemCheckedChanged.
        if (mMode == 0) {
            jump2CloudFileDetail(position);
        }
    }

    @Override
    public boolean onItemLongClick(View v, final int position) {
        if (mMode == 1) {  // long click only when mode is choose
            // An already showing menu is dismissed so that only one preview menu is open at a
            // time.
            if (mPreviewDialog != null && mPreviewDialog.isShowing()) {
                mPreviewDialog.dismiss();
            }
            mPreviewDialog = new ContextMenuDialog(this);
            // The menu has a single Preview entry, so any selection opens the detail page for the
            // long-pressed position.
            ArrayList<String> actions = new ArrayList<>(Collections.singletonList(getString(R.string.tools_alicould_drive_preview)));
            mPreviewDialog.setMenuArray(actions);
            mPreviewDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    jump2CloudFileDetail(position);
                }
            });
            mPreviewDialog.show();
            // Returning true consumes the long press; in other modes, false lets it pass on.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRefresh() {
        // The footer is removed before reloading because the refreshed page decides again whether
        // the end of the list was reached.
        mSwipeRefreshLayout.setRefreshing(true);
        if (mFooterView != null) {
            mRecyclerView.removeFooterView(mFooterView);
            mFooterView = null;
        }
        mPresenter.refreshCloudFileList();
    }

    @Override
    public void onLoadMore() {
        // The creation time of the last loaded file tells the presenter where the next page
        // starts.
        mPresenter.loadMoreCloudFileList(mStartTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_bt_bottom_cloud_file_list:
                sendSelectFileCard();
                break;
            default:
        }
    }

    @Override
    public void onCallRefreshAction() {
        super.onCallRefreshAction();

        onRefresh();
    }

    @Override
    public void onItemCheckedChanged(CompoundButton buttonView, int position) {
        if (mMode == 1) {
            notifySendButton(buttonView, position);
        }
    }

    // Toggles the tapped row's checkbox and its CloudFile.isCheck together, then recounts every
    // checked file in the adapter. If the count exceeds maxSelectCount, the toggle is undone and a
    // toast shows the limit. With a limit of 5 and five files checked, checking a sixth counts 6,
    // so that box is unchecked again and the send counter keeps showing 5.
    private void notifySendButton(CompoundButton buttonView, int position) {
        List<CloudFile> dataList = mAdapter.getArrayList();
        if (dataList == null) {
            return;
        }
        CloudFile cloudFile = mAdapter.getItem(position);
        if (buttonView != null) {
            // The new state is the inverse of the button's current state and is set here by hand
            // rather than taken from the listener.
            boolean isChecked = !buttonView.isChecked();
            buttonView.setChecked(isChecked);
            cloudFile.isCheck = isChecked;
        }
        int selectCount = 0;

        for (CloudFile file : dataList) {
            if (file.isCheck) {
                selectCount++;
            }
        }
        if (selectCount <= maxSelectCount) {
            notifySendButton(selectCount);
        } else {
            if (buttonView != null) {
                buttonView.setChecked(false);
                cloudFile.isCheck = false;
            }
            String message;
            // Any {} in the tip string is turned into a %d placeholder with spaces around it
            // before the limit is formatted in.
            message = String.format(getString(R.string.aliclouddisk_maxselection_tips).replace("{}", " %d "), maxSelectCount);
            showToastMessage(message, 1);
        }
    }

    // Zero disables send and hides the counter; any other count enables send and shows that
    // number.
    private void notifySendButton(int selectCount) {
        if (selectCount == 0) {
            mSendButton.setEnabled(false);
            mSendCountTextView.setText(String.valueOf(0));
            mSendCountTextView.setVisibility(View.GONE);
        } else {
            mSendButton.setEnabled(true);
            mSendCountTextView.setText(String.valueOf(selectCount));
            mSendCountTextView.setVisibility(View.VISIBLE);
        }
    }

    // Sends nothing unless both login ids came with the route and at least one file is checked.
    // Checked files become FileNode pairs of id and parent id. The sender's ali id comes from the
    // current account, while the two login ids are resolved to ali ids before batchForward is
    // called. The loading dialog opened here is closed by onError or onFinish.
    private void sendSelectFileCard() {
        if (TextUtils.isEmpty(mFromLoginId) || TextUtils.isEmpty(mToLoginId)) {
            return;
        }

        if (mAdapter == null || mAdapter.getArrayList() == null) {
            return;
        }
        List<CloudFile> beforeList = mAdapter.getArrayList();
        List<CloudFile> cloudFileList = new ArrayList<>();
        for (CloudFile it : beforeList) {
            if (it.isCheck) {
                cloudFileList.add(it);
            }
        }
        if (cloudFileList.isEmpty()) {
            showToastMessage("Please select file", 0);
            return;
        }
        // A true result stops the send before any dialog, forwarding or tracking happens.
        if (ImSettingsUtils.checkAvoidSendImMessage()) return;
        List<FileNode> fileList = new ArrayList<>();
        for (CloudFile file : cloudFileList) {
            FileNode fileNode = new FileNode(file.id, file.parentId);
            fileList.add(fileNode);
        }
        showDialogLoading();
        TrackFrom trackFrom = new TrackFrom("cloudFileList");

        String fromAliId = MemberInterface.getInstance().getCurrentAccountAliId();
        String fromUserId = ImIdHelper.getInstance().aliIdByLoginIdWithIOBlock(mFromLoginId, trackFrom);
        String toAliId = ImIdHelper.getInstance().aliIdByLoginIdWithIOBlock(mToLoginId, trackFrom);
        ForwardPresenterImpl forwardPresenter = new ForwardPresenterImpl(this);
        forwardPresenter.batchForward(fromAliId, fileList, fromUserId, toAliId, null);

        // The send click is tracked only after batchForward has been called.
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "send");
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onError(@NonNull ImOssError error) {
        showToastMessage(getString(R.string.common_error), 0);
        dismissDialogLoading();
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFinish(List<SendCloudResult> cloudResultList) {
        // Collects each result's fileCardUrl in result order and also passes the whole list, whose
        // runtime type must be Serializable for the cast to succeed. It then closes with
        // RESULT_OK.
        dismissDialogLoading();

        Intent data = new Intent();
        ArrayList<String> fileCardUrl = new ArrayList<String>();
        for (SendCloudResult result : cloudResultList) {
            fileCardUrl.add(result.fileCardUrl);
        }
        data.putStringArrayListExtra("REQUEST_NAME_CLOUD_FILE_CARD", fileCardUrl);
        data.putExtra("SendCloudResult", (Serializable) cloudResultList);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a preview menu from outliving the activity window.
        if (mPreviewDialog != null) {
            mPreviewDialog.dismiss();
        }
    }

    // When the route's prefetched QueryPersonCloudFileList data can be observed, a successful
    // result with data is shown as the first page. A null, failed or data-less result, or
    // observeParallelData returning false, falls back to a normal refresh through the presenter.
    public void loadFirstPage() {

        if (!observeParallelData("QueryPersonCloudFileList", result -> {
            if (result == null || !result.success || result.data == null) {
                onRefresh();
                return;
            }
            onRequestCloudFileList(((CloudFileList) result.data).list, true);
        })) {
            onRefresh();
        }
    }

    // Handles one page of results. mPresenter.currentIndex 0 means the first page, which replaces
    // the list; any other index appends. An empty first page shows the empty state instead. Pages
    // are 20 items long, so a page of 13 items adds the end-of-list footer, and the last item's
    // gmtCreateLong becomes the cursor for the next load.
    public void onRequestCloudFileList(@Nullable ArrayList<CloudFile> cloudFileList, boolean errorCode) {
        // Results that arrive after the activity starts finishing are dropped, so the views of a
        // closing screen are not touched.
        if (isFinishing()) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);
        if (mPresenter.currentIndex == 0 && (cloudFileList == null || cloudFileList.isEmpty())) {
            displayZeroResult();
            return;
        }
        if (mPresenter.currentIndex == 0) {
            mAdapter.setArrayList(cloudFileList);
        } else {
            mAdapter.addDataListWithNotify(cloudFileList);
        }
        // An empty later page leaves the cursor and the footer as they are.
        if (cloudFileList == null || cloudFileList.isEmpty()) {
            return;
        }
        mStartTime = cloudFileList.get(cloudFileList.size() - 1).gmtCreateLong;
        mRecyclerView.onLoadCompletedAction(mPresenter.currentIndex, 20, cloudFileList.size());
        if (cloudFileList.size() < 20) {
            addFooterView();
        }
        // A new first page resets the send button to zero selections.
        if (mPresenter.currentIndex == 0) {
            notifySendButton(0);
        }
    }

    // When offline, the network-unavailable view and a failure toast are shown instead of the
    // empty state.
    public void displayZeroResult() {
        if (!isNetworkConnected()) {
            displayNetworkUnavailable(null);
            showToastMessage(R.string.common_failed, 1);
            return;
        }
        mEmptyView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mBottomContainer.setVisibility(View.GONE);
        // The stub has a parent only until it is inflated, so the empty layout and its image are
        // set up at most once.
        if (mEmptyViewStub != null && mEmptyViewStub.getParent() != null) {
            View inflate = mEmptyViewStub.inflate();
            ImageView noDataImage = (ImageView) inflate.findViewById(R.id.id_no_data_image);
            if (NirvanaDevice.isLowLevelDevice()) {
                // Low-level devices get no image, since resource id 0 clears it.
                noDataImage.setImageResource(0);
            } else {
                noDataImage.setImageResource(R.drawable.ic_no_item);
            }
        }
    }

    public void jump2CloudFileDetail(int position) {
        List<CloudFile> beforeList = mAdapter.getArrayList();
        // Positions outside the loaded list are ignored.
        if (beforeList == null || beforeList.size() <= position) {
            return;
        }
        CloudFile file = beforeList.get(position);
        if (file != null) {
            Intent intent = new Intent(CloudFileListActivity.this, CloudFileDetailActivity.class);
            intent.putExtra("intent_extra_file_url_name", file.nodeName);
            intent.putExtra("id", file.id);
            intent.putExtra("parentId", file.parentId);
            // The current mode is passed as listType, and the detail page is always told that the
            // file comes from this list and from the personal drive.
            intent.putExtra("listType", mMode);
            intent.putExtra("isFromList", true);
            intent.putExtra("authType", "personal");
            startActivity(intent);
            BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "open");
        }
    }

    private void addFooterView() {
        // Only one footer is attached at a time, and later short pages reuse it.
        if (mFooterView == null) {
            mFooterView = getLayoutInflater().inflate(R.layout.footer_cloud_file_list, mRecyclerView, false);
            mRecyclerView.addFooterView(mFooterView);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadFirstPage reaches mSwipeRefreshLayout, mPresenter and mAdapter through onRefresh or
        // onRequestCloudFileList, so it must run only once those fields are set.
        loadFirstPage();
        ImUtils.monitorUT("CloudFileListActivityShowV89", new TrackMap("trackCase", "onCreate"));
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created on first request with Behavix disabled, then reused.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("Alicloud_Drive");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }
}
