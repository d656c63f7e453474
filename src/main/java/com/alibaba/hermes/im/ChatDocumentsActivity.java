/*
 * Shows the files, images and videos exchanged in one chat, in a single activity with three tabs:
 * everything, files only, and media only. The intent URI is parsed into a Scene holding the sender
 * and target ids, and that Scene drives paged background fetches keyed by a creation-time cursor.
 * handleData appends each page into three parallel lists, inserting date section headers and a
 * footer row. The all and files tabs share one linear list whose adapter data is swapped; the
 * media tab uses a separate four-column grid.
 */
package com.alibaba.hermes.im;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.AsyncContract;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.hermes.AliSourcingHermesRouteImpl;
import com.alibaba.hermes.im.adapter.FileDataAdapter;
import com.alibaba.hermes.im.adapter.MediaDataAdapter;
import com.alibaba.hermes.im.cloud.view.LoadMoreRecyclerView;
import com.alibaba.hermes.im.cloud.view.PinnedHeaderItemDecoration;
import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.cloud.ImCloudFileInterface;
import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.im.common.model.cloud.CloudFileList;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.model.cloud.Scene;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;

import unnamed.ColorHelper;
import unnamed.ContextMenuDialog;
import unnamed.DateUtil;
import unnamed.ExecutorRegistry;
import unnamed.ViewLoadStateHelper;

@RouteScheme(scheme_host = {"chatDocuments", "newCloudDiskChatFileList"})
public class ChatDocumentsActivity extends BaseParentSecondaryActivity
    implements LoadMoreRecyclerView.OnLoadMoreListener, FileDataAdapter.OnItemLongClickListener, MediaDataAdapter.OnItemLongClickListener {
    // Every fetched item plus every section header, in fetch order; backs the all tab.
    private final List<CloudFile> mSectionItems = new ArrayList<>();
    // Only items where isFile() is true, with headers trimmed so a header never sits directly
    // before another header.
    private final List<CloudFile> mFileItems = new ArrayList<>();
    // Only image and video items, with headers trimmed the same way as mFileItems; backs the grid.
    private final List<CloudFile> mMediaItems = new ArrayList<>();

    // Records which section headers already exist, keyed by WEEK, MONTH or a year-plus-month
    // string, so a section that spans several pages gets one header.
    private final ArrayMap<String, Boolean> mHeaderAddChecker = new ArrayMap<>();

    // Page counter: 1 on the first load, raised by onLoadMore. Page 1 is the only page that clears
    // the lists, hides the loading view or can show the empty view.
    private int mPage = 1;
    private Scene mScene;

    // Paging cursor passed to the server; -1 for the first request, then the gmtCreateLong of the
    // last item of the latest page.
    private long mStartTime = -1;

    private static final String WEEK = "week";
    private static final String MONTH = "month";

    public static final int PAGE_SIZE = 20;

    // Sentinel ids for synthetic header and footer rows that share the CloudFile lists with real
    // items.
    public static final int TITLE_ID = -100;
    public static final int FOOTER_ID = -200;

    // Set once a page shorter than PAGE_SIZE, or an empty page, has arrived; onLoadMore then stops
    // fetching.
    private boolean mLoadAll;
    private boolean mIsFromPhoto;

    private FileDataAdapter fileDataAdapter;
    private MediaDataAdapter mediaDataAdapter;

    private LinearLayoutManager fileLayoutManager;
    private GridLayoutManager mediaLayoutManager;

    private LoadMoreRecyclerView mFileRecyclerView;
    private LoadMoreRecyclerView mMediaRecyclerView;

    private TextView mAllBtnView;
    private TextView mFileBtnView;
    private TextView mImageBtnView;

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public String getActivityNavTitle() {
        return getResources().getString(R.string.atm_documents_title);
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_chat_documents;
    }

    @Override
    public void initBodyControl() {
        super.initBodyControl();

        mFileRecyclerView = findViewById(R.id.id_rv_file_list);
        fileLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        fileDataAdapter = new FileDataAdapter(mSectionItems);
        mFileRecyclerView.setLayoutManager(fileLayoutManager);
        mFileRecyclerView.setOnLoadMoreListener(this);
        mFileRecyclerView.setAdapter(fileDataAdapter);
        mFileRecyclerView.addItemDecoration(new PinnedHeaderItemDecoration());
        fileDataAdapter.setOnItemLongClickListener(this);

        mMediaRecyclerView = findViewById(R.id.id_rv_media_list);
        mediaLayoutManager = new GridLayoutManager(this, 4);
        mediaDataAdapter = new MediaDataAdapter(mMediaItems, mediaLayoutManager);
        mMediaRecyclerView.setLayoutManager(mediaLayoutManager);
        mMediaRecyclerView.setOnLoadMoreListener(this);
        mMediaRecyclerView.setAdapter(mediaDataAdapter);
        mMediaRecyclerView.addItemDecoration(new PinnedHeaderItemDecoration());
        mMediaRecyclerView.setVisibility(View.GONE);
        mediaDataAdapter.setOnItemLongClickListener(this);
        mAllBtnView = findViewById(R.id.id_file_list_all);
        mFileBtnView = findViewById(R.id.id_file_list_files);
        mImageBtnView = findViewById(R.id.id_file_list_media);
        mAllBtnView.setOnClickListener(this::onClick);
        mFileBtnView.setOnClickListener(this::onClick);
        mImageBtnView.setOnClickListener(this::onClick);

        // Opens the media tab when the URI carried fromPhoto=true, otherwise the all tab;
        // callOnClick runs onClick so colors, visibility and tracking stay in one place.
        if (mIsFromPhoto) {
            mImageBtnView.callOnClick();
        } else {
            mAllBtnView.callOnClick();
        }

    }

    // Resets all three tab labels to the inactive color, then highlights the chosen one. The all
    // and files tabs reuse mFileRecyclerView and only swap the adapter's list; the media tab just
    // toggles which RecyclerView is visible.
    public void onClick(@NonNull View view) {
        mAllBtnView.setTextColor(ColorHelper.adjustColor(ContextCompat.getColor(this, R.color.half_black)));
        mFileBtnView.setTextColor(ColorHelper.adjustColor(ContextCompat.getColor(this, R.color.half_black)));
        mImageBtnView.setTextColor(ColorHelper.adjustColor(ContextCompat.getColor(this, R.color.half_black)));

        if (view.getId() == R.id.id_file_list_all) {
            mAllBtnView.setTextColor(ColorHelper.adjustColor(ContextCompat.getColor(this, R.color.colorPrimary)));
            fileDataAdapter.setData(mSectionItems);
            mFileRecyclerView.setVisibility(View.VISIBLE);
            mMediaRecyclerView.setVisibility(View.GONE);
            ImUtils.monitorUT("ImChatDocumentsListShow", new TrackMap("scene", "all"));
        } else if (view.getId() == R.id.id_file_list_files) {
            mFileBtnView.setTextColor(ColorHelper.adjustColor(ContextCompat.getColor(this, R.color.colorPrimary)));
            fileDataAdapter.setData(mFileItems);
            mFileRecyclerView.setVisibility(View.VISIBLE);
            mMediaRecyclerView.setVisibility(View.GONE);
            ImUtils.monitorUT("ImChatDocumentsListShow", new TrackMap("scene", "file"));
        } else if (view.getId() == R.id.id_file_list_media) {
            mImageBtnView.setTextColor(ColorHelper.adjustColor(ContextCompat.getColor(this, R.color.colorPrimary)));
            mFileRecyclerView.setVisibility(View.GONE);
            mMediaRecyclerView.setVisibility(View.VISIBLE);
            ImUtils.monitorUT("ImChatDocumentsListShow", new TrackMap("scene", "media"));

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The intent is parsed, and the first fetch may be started, before the base onCreate call.
        preLoadData();

        super.onCreate(savedInstanceState);
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily and cached in mPageTrackInfo, so every tracking call gets the same
        // instance.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("Docs");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }

    private void preLoadData() {
        Intent intent = getIntent();
        // With no intent data, mScene stays null and fetchFileListData returns at once, so nothing
        // is loaded.
        if (intent == null || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();

        // sceneType defaults to 1 when absent; a non-numeric value makes Integer.valueOf throw a
        // NumberFormatException.
        Integer sceneType = Optional.ofNullable(uri.getQueryParameter("sceneType")).map(Integer::valueOf).orElse(1);
        mIsFromPhoto = uri.getBooleanQueryParameter("fromPhoto", false);
        // scene
        mScene = new Scene();
        mScene.sceneType = sceneType;

        // Sender id is tried from fromAliId, then selfAliId, and finally resolved from
        // fromLoginId; it may still end up empty, in which case later calls use the current
        // member's id.
        String fromAliId = uri.getQueryParameter("fromAliId");
        if (TextUtils.isEmpty(fromAliId)) {
            fromAliId = uri.getQueryParameter("selfAliId");
        }
        if (TextUtils.isEmpty(fromAliId)) {
            String selfLoginId = uri.getQueryParameter("fromLoginId");
            fromAliId = ImIdHelper.getInstance().aliIdBySelfLoginId(selfLoginId);
        }
        mScene.from = fromAliId;


        // Target id is tried from toAliId, then targetAliId. Only when both are empty is it looked
        // up asynchronously from toLoginId, and the first fetch is then started from the callback,
        // so the request never goes out before mScene.to is set.
        String targetAliId = uri.getQueryParameter("toAliId");
        if (TextUtils.isEmpty(targetAliId)) {
            targetAliId = uri.getQueryParameter("targetAliId");
        }
        if (TextUtils.isEmpty(targetAliId)) {
            String targetLoginId = uri.getQueryParameter("toLoginId");
            ImIdHelper.getInstance().asyncFetchAliIdByLoginId(targetLoginId, new TrackFrom("chatDocument"), aliId -> {
                mScene.to = aliId;
                fetchFileListData(mStartTime);
            });
        } else {
            mScene.to = targetAliId;
            fetchFileListData(mStartTime);
        }
    }


    // Loads one page on the network queue, starting after startTime. The task is bound to this
    // activity through forFragmentActivity, and each callback still checks isDestroyed before
    // touching views.
    private void fetchFileListData(final long startTime) {
        if (mScene == null) {
            return;
        }

        TaskFactory.forFragmentActivity(this, new AsyncContract<CloudFileList>() {
            @Override
            public CloudFileList doJob() throws Exception {
                String memberId = mScene.from;
                // An empty sender falls back to the logged-in member's ali id.
                if (TextUtils.isEmpty(memberId)) {
                    memberId = MemberInterface.getInstance().getCurrentAliId();
                }
                return BizChatDocuments.getInstance().getChatFileList(memberId, mScene, startTime);
            }

            @Override
            public void result(CloudFileList fileList) {
                if (isDestroyed()) {
                    return;
                }
                // Clearing only on page 1 means later pages append to what is already shown.
                if (mPage == 1) {
                    mSectionItems.clear();
                    mFileItems.clear();
                    mMediaItems.clear();
                }
                handleData(fileList);
            }

            @Override
            public void error(Exception e) {
                if (isDestroyed()) {
                    return;
                }

                showToastMessage(R.string.common_failed, 0);

            }

            @Override
            public void complete() {
                // Only the first page hid a full-page loading state; later pages leave it alone.
                if (!isDestroyed() && mPage == 1) {
                    ViewLoadStateHelper.hideLoading(findViewById(R.id.id_page_container));
                }
            }
        }).execute(ExecutorRegistry.getNetworkQueue());
    }

    // Turns one server page into list rows. Null shows the empty view. An empty page either shows
    // the empty view or ends paging with a footer. Otherwise each item gets a section header if
    // needed and is added to the lists for its kind.
    private void handleData(@Nullable CloudFileList fileList) {
        if (fileList == null) {
            displayNoResult();
            return;
        }

        if (fileList.list == null || fileList.list.isEmpty()) {
            // displayNoResult returns true only on page 1 while the empty stub has not been
            // inflated; in that case no footer is added. An empty later page, reached after a full
            // page of exactly 20 items, falls through and closes the list with a footer.
            if (displayNoResult()) {
                return;
            }
            mLoadAll = true;
            // add footer
            CloudFile cloudFile = new CloudFile();
            cloudFile.id = FOOTER_ID;

            mSectionItems.add(cloudFile);
            mFileItems.add(cloudFile);
            mMediaItems.add(cloudFile);

            fileDataAdapter.notifyDataSetChanged();
            mediaDataAdapter.notifyDataSetChanged();
            return;
        }

        Calendar calendar = Calendar.getInstance();
        Calendar nearbySevenCalendar = Calendar.getInstance();
        // Boundary for the recent section: now minus seven days. An item created three days ago is
        // after it and goes under the last-seven-days header.
        nearbySevenCalendar.add(Calendar.DAY_OF_MONTH, -7);

        // The last item's time becomes the cursor for the next page, which assumes the server
        // returns items newest first.
        mStartTime = fileList.list.get(fileList.list.size() - 1).gmtCreateLong;

        for (int i = 0; i < fileList.list.size(); i++) {
            CloudFile cloudFile = fileList.list.get(i);


            Calendar targetCalendar = Calendar.getInstance();
            targetCalendar.setTimeInMillis(cloudFile.gmtCreateLong);

            if (nearbySevenCalendar.before(targetCalendar)) {
                // nearby seven day
                if (mHeaderAddChecker.get(WEEK) == null) {
                    CloudFile section = new CloudFile();
                    section.id = TITLE_ID;
                    section.nodeName = getString(R.string.atm_chat_last_seven_day);
                    mSectionItems.add(section);
                    removeLastHeaderAndAdd(section, mFileItems);
                    removeLastHeaderAndAdd(section, mMediaItems);
                    mHeaderAddChecker.put(WEEK, true);
                }
            } else if (calendar.get(Calendar.MONTH) == targetCalendar.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == targetCalendar.get(Calendar.YEAR)) {
                // nearby month
                if (mHeaderAddChecker.get(MONTH) == null) {
                    CloudFile section = new CloudFile();
                    section.id = TITLE_ID;
                    section.nodeName = getString(R.string.atm_chat_this_month);
                    mSectionItems.add(section);
                    removeLastHeaderAndAdd(section, mFileItems);
                    removeLastHeaderAndAdd(section, mMediaItems);
                    mHeaderAddChecker.put(MONTH, true);
                }
            } else {
                // Key is the year digits followed by the zero-based month, so each earlier month
                // gets its own header once.
                String targetString = "" + targetCalendar.get(Calendar.YEAR) + targetCalendar.get(Calendar.MONTH);
                if (mHeaderAddChecker.get(targetString) == null) {
                    CloudFile section = new CloudFile();
                    section.id = TITLE_ID;
                    section.nodeName = DateUtil.formatMonthDay(targetCalendar.getTimeInMillis(), false);
                    mSectionItems.add(section);
                    removeLastHeaderAndAdd(section, mFileItems);
                    removeLastHeaderAndAdd(section, mMediaItems);
                    mHeaderAddChecker.put(targetString, true);
                }
            }

            mSectionItems.add(cloudFile);
            // Items that are neither file, image nor video appear only in the all list.
            if (cloudFile.isFile()) {
                mFileItems.add(cloudFile);
            } else if (cloudFile.isImage() || cloudFile.isVideo()) {
                mMediaItems.add(cloudFile);
            }
        }

        // A short page means the server has no more items; a page of exactly PAGE_SIZE leaves
        // mLoadAll false and lets another fetch run.
        if (fileList.list.size() < PAGE_SIZE) {
            // add footer
            mLoadAll = true;
            CloudFile cloudFile = new CloudFile();
            cloudFile.id = FOOTER_ID;

            mSectionItems.add(cloudFile);
            mFileItems.add(cloudFile);
            mMediaItems.add(cloudFile);
        }
        fileDataAdapter.notifyDataSetChanged();
        mediaDataAdapter.notifyDataSetChanged();
    }

    // Keeps a filtered list from showing an empty section: if its last row is still a header with
    // no item under it, that header is replaced. For example, mFileItems [weekHeader] followed by
    // a new monthHeader becomes [monthHeader]. Only the trailing row is checked.
    private void removeLastHeaderAndAdd(CloudFile headerFile, List<CloudFile> list) {
        if (list.size() > 0 && list.get(list.size() - 1).id == TITLE_ID) {
            list.remove(list.size() - 1);
        }
        list.add(headerFile);
    }

    // Shows the empty view at most once, and only for the first page; returns whether it did so,
    // and on true both lists are hidden.
    private boolean displayNoResult() {
        if (mPage != 1) {
            return false;
        }
        ViewStub emptyViewStub = findViewById(R.id.id_stub_empty_chat_document_list);
        // ViewStub.inflate replaces the stub in the view tree, so after the first inflate this
        // lookup finds nothing and the method returns false.
        if (emptyViewStub == null) {
            // already inflated
            return false;
        }

        mFileRecyclerView.setVisibility(View.GONE);
        mMediaRecyclerView.setVisibility(View.GONE);

        View emptyView = emptyViewStub.inflate();
        TextView textView = emptyView.findViewById(R.id.id_no_data_title);
        textView.setText(R.string.common_noitem);
        ImageView imageView = emptyView.findViewById(R.id.id_no_data_image);
        // Low-level devices get no illustration, since resource id 0 clears the image.
        if (NirvanaDevice.isLowLevelDevice()) {
            imageView.setImageResource(0);
        } else {
            imageView.setImageResource(R.drawable.ic_no_item);
        }
        return true;
    }

    // Called by either list when scrolled near its end; after the last page it does nothing,
    // otherwise it asks for the page after mStartTime.
    @Override
    public void onLoadMore() {
        if (mLoadAll) {
            return;
        }
        mPage++;
        fetchFileListData(mStartTime);
    }

    // Opening an item first fetches its detail through checkFileVirus, which starts the detail
    // screen when the fetch succeeds. The tracked scene is "media" when the grid is visible and
    // "file" for both the all and files tabs.
    @Override
    public void onItemClickPreview(long nodeId, long dirId) {
        checkFileVirus(nodeId, dirId);
        String scene = mMediaRecyclerView.getVisibility() == View.VISIBLE ? "media" : "file";
        BusinessTrackInterface.getInstance().onClickEventWithParams(getPageInfo(), "FileClick", new TrackMap("scene", scene));
    }

    @Override
    public void onItemLongClick(CloudFile file) {
        showContextDialog(file);
    }

    private void showContextDialog(final CloudFile item) {
        // Two actions, forward and save to cloud; the click handler matches them by their
        // displayed text rather than by position.
        ArrayList<String> menuItems = new ArrayList<>(2);
        menuItems.add(getString(R.string.alicloud_driver_preview_image_forward));
        menuItems.add(getString(R.string.alicloud_driver_preview_save_to_alicloud));
        final ContextMenuDialog contextMenuDialog = new ContextMenuDialog(this);
        contextMenuDialog.setMenuArray(menuItems);
        contextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String menuItem = contextMenuDialog.getItem(position);
                if (TextUtils.equals(menuItem, getString(R.string.alicloud_driver_preview_save_to_alicloud))) {
                    // Saving is done on behalf of the chat's sender id, or of the current member
                    // when that id is empty.
                    String memberId = mScene.from;
                    if (TextUtils.isEmpty(memberId)) {
                        memberId = MemberInterface.getInstance().getCurrentAliId();
                    }
                    ImCloudFileInterface.getInstance().saveToCloud(ChatDocumentsActivity.this, item.id, item.parentId, memberId);
                    BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "SaveCloud");
                } else if (TextUtils.equals(menuItem, getString(R.string.alicloud_driver_preview_image_forward))) {
                    forward(item);
                    BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Forward");
                }
            }
        });
        contextMenuDialog.show();
    }

    // Builds a forward message for the item's node and parent directory, sending as the chat's
    // sender or, failing that, the current member; the file flag comes from item.isFile().
    private void forward(CloudFile item) {
        String from = mScene.from;
        if (TextUtils.isEmpty(from)) {
            from = MemberInterface.getInstance().getCurrentAliId();
        }
        ForwardMessage forwardMessage = new ForwardMessage(new FileNode(item.id, item.parentId));
        forwardMessage.selfAliId = from;
        forwardMessage.setIsFile(item.isFile());
        AliSourcingHermesRouteImpl.jumpToPageForward(this, forwardMessage);
    }

    // Fetches the item's detail on the network queue and opens CloudFileDetailActivity with it.
    // Unlike the list fetch, this task is not bound to the activity, so result and error check
    // isDestroyed themselves. A null detail silently does nothing.
    private void checkFileVirus(final long nodeId, final long dirId) {
        FileNode fileNode = new FileNode(nodeId, dirId);
        TaskFactory.forContract(new AsyncContract<CloudFileDetail>() {
            @Override
            public CloudFileDetail doJob() throws Exception {
                String memberId;
                if (TextUtils.isEmpty(mScene.from)) {
                    memberId = MemberInterface.getInstance().getCurrentAliId();
                } else {
                    memberId = mScene.from;
                }
                return BizChatDocuments.getInstance().getFileDetail(memberId, fileNode, "company");
            }

            @Override
            public void result(CloudFileDetail detail) {
                if (detail == null || isDestroyed()) {
                    return;
                }

                Intent intent = new Intent(ChatDocumentsActivity.this, CloudFileDetailActivity.class);
                intent.putExtra("intent_extra_document", detail);
                // selfLoginId is passed only when a sender id exists and maps to a non-empty login
                // id.
                if (!TextUtils.isEmpty(mScene.from)) {
                    String selfId = MemberInterface.getInstance().getLoginIdByAliId(mScene.from);
                    if (!TextUtils.isEmpty(selfId)) {
                        intent.putExtra("selfLoginId", selfId);
                    }
                }
                startActivity(intent);
            }

            @Override
            public void error(Exception e) {
                if (isDestroyed()) {
                    return;
                }
                showToastMessage(R.string.common_failed, 0);
            }
        }).execute(ExecutorRegistry.getNetworkQueue());
    }

    // Left empty: paging is driven by onLoadMore, not by scroll offsets.
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }
}
