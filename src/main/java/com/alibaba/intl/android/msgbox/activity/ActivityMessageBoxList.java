/*
 * Shows a paged list of message-box entries drawn by a template engine, with pull-to-refresh,
 * load-more paging and actions that mark one or all messages read. onCreate builds the engine
 * before the views, because the adapter is constructed with it, and then asks for page 0. Each
 * fetch runs as a job bound to this activity and reads the shared mPageIndex. Success merges the
 * returned templates into the adapter and then replaces the items (page 0) or appends them, while
 * failure rolls the index back. The two pulling flags form one in-flight guard shared by refresh
 * and load more, and both result handlers clear them.
 */
package com.alibaba.intl.android.msgbox.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioDplDialog;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;
import com.alibaba.intl.android.freeblock.event.CommonEventHandler;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.msgbox.adapter.MessageBoxAdapter;
import com.alibaba.intl.android.msgbox.sdk.biz.BizMessageBox;
import com.alibaba.intl.android.msgbox.sdk.pojo.MessageBoxContent;
import com.alibaba.intl.android.msgbox.sdk.pojo.MessageBoxItem;
import com.alibaba.intl.android.msgbox.sdk.pojo.MessageBoxPageInfo;
import com.alibaba.intl.android.msgbox.sdk.pojo.MessageBoxSharedTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AbilityEngine;
import unnamed.FreeBlockConfig;

@RouteScheme(
        scheme_host = "msgBoxList"
)
public class ActivityMessageBoxList extends BaseParentSecondaryActivity implements View.OnClickListener, RecyclerViewExtended.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Items asked for per fetch, also handed with each result to the list's load-completed
     * callback.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Zero-based page read by every fetch: load more raises it before fetching, refresh sets it to
     * 0, and a failed fetch rolls it back.
     */
    private int mPageIndex = 0;

    /**
     * Page index that was current when the last refresh started. A failed refresh restores it.
     */
    private int mPageIndexBeforeRefresh = 0;

    /**
     * Set while a load-more fetch is running.
     */
    private boolean mIsUpPulling = false;
    /**
     * Set while a refresh fetch is running; either flag makes onLoadMore and onRefresh return
     * early until the fetch ends in success or error.
     */
    private boolean mIsDownPulling = false;

    private FreeBlockEngine mFreeBlockEngine;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerViewExtended mRvMsgBox;
    private ViewGroup mEmptyView;
    private View mMarkAllReadView;
    private MessageBoxAdapter mAdapter;

    private void destroyDXEngine() {
        mFreeBlockEngine.destroy();
    }

    /**
     * The lambda reads mPageIndex when the job runs, so callers must set the index before calling
     * this.
     */
    private void fetchMessageBoxList() {
        TaskFactory.forFragmentActivityJob(this, () -> {
                    return BizMessageBox.getInstance().fetchMessageBoxList(mPageIndex, PAGE_SIZE);
                })
                .success(this::handleMessageBoxFetchResultSuccess)
                .error(e -> handleMessageBoxFetchResultError())
                .execute();
    }

    /**
     * Example: load more moves the page from 2 to 3 and fails, so the index drops back to 2 and
     * the next load more asks for page 3 again; a refresh started while on page 4 fails, so the
     * index goes back to 4 and the next load more asks for 5, not 1. The list is told about the
     * failed page before this rollback.
     */
    private void handleMessageBoxFetchResultError() {
        mSwipeRefreshLayout.setRefreshing(false);
        mRvMsgBox.onLoadError(mPageIndex);

        // Read before the flags are cleared, since the rollback below depends on which kind of
        // fetch failed.
        boolean wasRefreshing = mIsDownPulling;
        mIsUpPulling = false;
        mIsDownPulling = false;

        // Page 0 is never decremented, so the index stays non-negative. A failed refresh returns
        // to the page that was current before it started.
        if (wasRefreshing) {
            mPageIndex = mPageIndexBeforeRefresh;
        } else if (mPageIndex > 0) {
            mPageIndex--;
        }

        // Rows already on screen stay after a failed fetch; only an empty adapter switches to the
        // empty view.
        if (mAdapter.getItemCount() > 0) {
            return;
        }

        mEmptyView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mMarkAllReadView.setVisibility(View.GONE);
    }

    /**
     * Clears the spinner and both flags first, so a new refresh or load more is allowed again even
     * if the result turns out empty.
     */
    private void handleMessageBoxFetchResultSuccess(@NonNull MessageBoxPageInfo info) {
        mSwipeRefreshLayout.setRefreshing(false);

        mIsUpPulling = false;
        mIsDownPulling = false;

        MessageBoxContent content = info.getContent();
        // Null content or a null item list counts as zero items: nothing is added, but visibility
        // below is still worked out again.
        List<MessageBoxItem> itemList = content != null ? content.getItemList() : null;
        List<MessageBoxSharedTemplate> sharedTemplates = info.getSharedTemplates();

        int itemSize = itemList != null ? itemList.size() : 0;
        mRvMsgBox.onLoadCompletedAction(mPageIndex, PAGE_SIZE, itemSize);

        // Templates with an empty name are skipped, and templateUrl and templateBin both receive
        // the same template string; the adapter merges the map, so a name seen again replaces the
        // earlier template.
        if (sharedTemplates != null && !sharedTemplates.isEmpty()) {
            Map<String, FreeBlockTemplate> templateMap = new HashMap<>();
            for (MessageBoxSharedTemplate template : sharedTemplates) {
                String templateName = template.getName();

                if (TextUtils.isEmpty(templateName)) {
                    continue;
                }

                FreeBlockTemplate freeBlockTemplate = new FreeBlockTemplate();
                freeBlockTemplate.name = template.getName();
                freeBlockTemplate.templateUrl = template.getTemplate();
                freeBlockTemplate.templateBin = template.getTemplate();
                templateMap.put(templateName, freeBlockTemplate);
            }
            mAdapter.addTemplateMap(templateMap);
        }

        // Page 0, from the first load or a refresh, replaces the list, and later pages append. An
        // empty page changes nothing, so a refresh that returns no items keeps the old rows.
        if (itemSize > 0) {
            ArrayList<MessageBoxItem> addItems = new ArrayList<>(itemList);
            if (mPageIndex == 0) {
                mAdapter.setArrayList(addItems);
            } else {
                mAdapter.addArrayList(addItems);
            }
        }

        // Decided by the adapter's total count, not by this page, so an empty later page still
        // leaves the list visible.
        if (mAdapter.getItemCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mMarkAllReadView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mMarkAllReadView.setVisibility(View.GONE);
        }
    }

    /**
     * Initialises the ability engine with a default config, then creates the engine under
     * "msgBox"; this must run before initView, which passes mFreeBlockEngine to the adapter. Only
     * clicks are handled; attach and long-click events do nothing.
     */
    private void initFreeBlockEngine() {
        AbilityEngine.init(new FreeBlockConfig
                .Builder()
                .build());
        mFreeBlockEngine = new FreeBlockEngine(this, "msgBox");
        mFreeBlockEngine.registerEventHandler(new CommonEventHandler() {
            @Override
            public void onViewAttached(FbEventData eventData) {

            }

            @Override
            public void onViewClicked(FbEventData eventData) {
                onDXItemClicked(eventData);
            }

            @Override
            public void onViewLongClicked(FbEventData eventData) {

            }
        });
    }

    private void initView() {
        // Back goes through the back-press dispatcher, so any registered back callbacks run before
        // the activity closes.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        mMarkAllReadView = findViewById(R.id.iv_mark_all_read);
        mMarkAllReadView.setOnClickListener(this);

        mSwipeRefreshLayout = findViewById(R.id.srl_msg_box);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRvMsgBox = findViewById(R.id.rv_msg_box);
        mRvMsgBox.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new MessageBoxAdapter(this, mFreeBlockEngine);
        mRvMsgBox.setAdapter(mAdapter);
        mRvMsgBox.setOnLoadMoreListener(this);
        mRvMsgBox.setItemAnimator(null);

        mEmptyView = findViewById(R.id.ll_msg_box_empty);
    }

    /**
     * On a true result every non-null loaded item is marked read in place, and the same list is
     * set again so the rows bind once more with their new state. On a false result the list is
     * left as it is.
     */
    private void markAllMessagesRead() {
        TaskFactory
                .forFragmentActivityJob(this, () -> {
                    return BizMessageBox.getInstance().markAllMessagesRead("accio_notification");
                })
                .success(result -> {
                    if (result) {
                        ArrayList<MessageBoxItem> items = mAdapter.getArrayList();
                        if (items != null && !items.isEmpty()) {
                            for (MessageBoxItem item : items) {
                                if (item != null) {
                                    item.markAsRead();
                                }
                            }
                            mAdapter.setArrayList(items);
                        }
                    }
                })
                .execute();
    }

    /**
     * On success the row is found through the adapter's id-to-position map, which only knows rows
     * bound at least once; -1 skips the update. The item is changed in place and only that row is
     * notified.
     */
    private void markMessageRead(String messageId) {
        TaskFactory
                .forFragmentActivityJob(this, () -> {
                    return BizMessageBox.getInstance().markMessageRead(messageId);
                })
                .success(result -> {
                    if (result) {
                        int itemPosition = mAdapter.getPositionById(messageId);
                        if (itemPosition >= 0) {
                            MessageBoxItem item = mAdapter.getItem(itemPosition);
                            if (item != null) {
                                item.markAsRead();
                            }
                            mAdapter.notifyItemChanged(itemPosition);
                        }
                    }
                })
                .execute();
    }

    /**
     * Navigation to the event's action always happens first. Then, if the first event parameter is
     * a JSON object whose status is anything but "READ" (a missing status included), its id is
     * marked read.
     */
    private void onDXItemClicked(FbEventData eventData) {
        RouteConfig
                .getInstance()
                .getRouteApi()
                .jumpPage(this, eventData.action);

        Object[] params = eventData.data;
        if (params != null && params.length != 0) {
            Object obj = params[0];
            if (obj instanceof JSONObject) {
                JSONObject itemData = (JSONObject) obj;
                String status = itemData.getString("status");
                if (!TextUtils.equals(status, "READ")) {
                    String id = itemData.getString("id");
                    markMessageRead(id);
                }
            }
        }
    }


    /**
     * The dialog can't be dismissed by back or outside touch, and only the positive button starts
     * the mark-all request.
     */
    private void showMarkAllReadDialog() {
        Resources resources = getResources();
        new AccioDplDialog(this)
                .setTitle(resources.getString(R.string.message_box_mark_all_read))
                .setMessage(resources.getString(R.string.message_box_mark_all_confirm))
                .setPositiveText(resources.getString(R.string.message_box_mark_all_yes))
                .setNegativeText(resources.getString(R.string.message_box_mark_all_cancel))
                .setCancelable(false)
                .setOnButtonClickListener(which -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        markAllMessagesRead();
                    }
                })
                .show();
    }

    /**
     * Only the mark-all-read view registers this listener; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_mark_all_read) {
            showMarkAllReadDialog();
        }
    }

    /**
     * Order matters: the layout must be set before initView finds views, and the engine must exist
     * before initView builds the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_box_list);

        initFreeBlockEngine();
        initView();
        fetchMessageBoxList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Engine destroyed after super, once the activity's own teardown has run.
        destroyDXEngine();
    }

    /**
     * Ignored while any fetch is running; otherwise the page index is raised before the fetch,
     * because the fetch reads it.
     */
    @Override
    public void onLoadMore() {
        if (mIsUpPulling || mIsDownPulling) {
            return;
        }
        mIsUpPulling = true;
        mPageIndex++;

        fetchMessageBoxList();
    }

    /**
     * Saves the current page so that a failed refresh can restore it, then fetches page 0, whose
     * result replaces the list.
     */
    @Override
    public void onRefresh() {
        if (mIsUpPulling || mIsDownPulling) {
            return;
        }
        mIsDownPulling = true;
        mPageIndexBeforeRefresh = mPageIndex;
        mPageIndex = 0;

        fetchMessageBoxList();
    }
}
