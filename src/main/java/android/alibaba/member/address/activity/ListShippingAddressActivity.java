/*
 * Shows the signed-in user's shipping addresses in a list and returns the one the user picks to
 * the caller, either as an activity result or as a local "addressUpdate" broadcast. Launch
 * parameters come from the intent URI and extras, are stored in fields in initRuntimeEnv, and are
 * passed on to the add and edit pages. The list arrives either from a prefetched parallel result
 * or from the presenter, which calls back into showAddresses, onActionSuccess or onActionError.
 * The layout and the add-button style are then switched by updateUI according to whether any
 * usable address exists.
 */
package android.alibaba.member.address.activity;

import android.alibaba.member.address.parallel.ListShippingAddressParallel;
import android.alibaba.member.address.presenter.ShippingAddressPresenter;
import android.alibaba.member.address.presenter.ShippingAddressPresenterImpl;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.alibaba.intl.android.nirvanacoredpl.control.ButtonDPL;

import java.util.ArrayList;

import unnamed.ContextMenuDialog;
import unnamed.SignInRequiredInterceptor;
import unnamed.ShippingAddressAdapter;

/**
 * The route is reached under "shippingAddressList" only after the sign-in interceptor and the
 * ListShippingAddressParallel prefetch have run.
 */
@RouteScheme(scheme_host = "shippingAddressList",
             before = {SignInRequiredInterceptor.class, ListShippingAddressParallel.class})
public class ListShippingAddressActivity extends BaseParentSecondaryActivity implements ShippingAddressPresenter.ShippingAddressViewer, View.OnClickListener, OnItemClickListener {
    // Created in initRuntimeEnv; initBodyControl hands this field to the RecyclerView, so it has
    // to exist by then.
    private ShippingAddressAdapter mShippingAddressAdapter;

    private RecyclerViewExtended mRecyclerViewExtended;

    private View mEmptyView;

    private ButtonDPL mAddButton;

    // In manage mode ("type=manage"), taps on list items are ignored, so nothing can be selected.
    private boolean mIsManageMode = false;
    // In direct mode ("type=direct"), an address returned from the add or edit page is selected at
    // once instead of reloading the list; the flag is also passed on to those pages.
    private boolean mIsDirectMode = false;
    private String mOrderType;

    private String tradeScene;
    private String taScene;

    private ContextMenuDialog mContextMenuDialog;

    private ShippingAddressPresenter mShippingAddressPresenter;

    // Snapshot id of the address the caller had selected; it marks the checked row and is compared
    // on delete.
    private String mSelectId;


    private String mIsShowHelpEnter;

    private String mOrderId;
    // Kept as a string, not a boolean, because it is sent as-is in tracking maps and bundles;
    // updateUI sets it to "true" or "false".
    private String mHasAddress;
    private String mSubScene;

    private String mFrom;

    private BroadcastReceiver mH5BroadcastReceiver;

    // The ADD code also serves as the request code for the edit page, as onEditAddress shows.
    private static final int REQUEST_CODE_ADD = 320;
    private static final int REQUEST_CODE_EDIT = 321;

    // Set when the currently selected address is deleted, so that back navigation reports
    // RESULT_OK and the caller can react.
    private boolean mIsNeedRefresh = false;

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public ParentSecondaryActivity getActivityParentSecondary() {
        return this;
    }

    @Override
    public String getActivityNavTitle() {
        return getString(R.string.wholesale_place_order_shipping_address);
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_shipping_address;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // The track info is created lazily on first use and then reused for every tracking event.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("Address_HomePage");
        }

        return mPageTrackInfo;
    }

    @Override
    public void initBodyControl() {
        super.initBodyControl();
        mRecyclerViewExtended = (RecyclerViewExtended) findViewById(R.id.activity_shipping_address_rv);

        mAddButton = (ButtonDPL) findViewById(R.id.id_shipping_address_bottom_main_action_button);
        mAddButton.setOnClickListener(this);

        mRecyclerViewExtended.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewExtended.setAdapter(mShippingAddressAdapter);

        TextView emptyContent = (TextView) findViewById(R.id.id_shipping_address_empty_content);
        // The "{{count}}" placeholder in the empty-state text is replaced with a fixed 5.
        emptyContent.setText(getString(R.string.address_list_empty_content).replace("{{count}}", "5"));

        mEmptyView = findViewById(R.id.activity_shipping_address_empty_view);
    }

    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();

        // The callback registered here sets the result before the default back handling runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mIsNeedRefresh) {
                    setResult(RESULT_OK, new Intent());
                }

                // The callback disables itself before re-dispatching so the dispatcher falls
                // through to the default handling rather than calling this callback again; it is
                // re-enabled afterwards so later back presses still reach it.
                this.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                this.setEnabled(true);
            }
        });

        Intent intent = getIntent();
        mSelectId = null;
        // The "_name_id" extra takes precedence; the URI's "selectedId" is read only when that
        // extra is absent.
        if (intent.hasExtra("_name_id")) {
            mSelectId = intent.getStringExtra("_name_id");
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                mSelectId = uri.getQueryParameter("selectedId");
            }
        }

        Uri uri = intent.getData();
        if (uri != null) {
            mOrderType = uri.getQueryParameter("orderType");
            String type = uri.getQueryParameter("type");
            mIsManageMode = TextUtils.equals("manage", type);
            mIsDirectMode =  TextUtils.equals("direct", type);
            mFrom = uri.getQueryParameter("from");
            taScene = uri.getQueryParameter("taScene");
            tradeScene = uri.getQueryParameter("tradeScene");
            // An empty tradeScene gets a default only for the "ma" and "chat" sources; for any
            // other source it stays as given, possibly null.
            if (TextUtils.isEmpty(tradeScene) && "ma".equals(mFrom)) {
                tradeScene = "address_book";
            }

            if (TextUtils.isEmpty(tradeScene) && "chat".equals(mFrom)) {
                tradeScene = "communication";
            }
            mIsShowHelpEnter = uri.getQueryParameter("isShowHelpEnter");
            mOrderId = uri.getQueryParameter("order_id");
            mSubScene = uri.getQueryParameter("sub_scene");
        }

        // For the two ta_trade scenes, the has-address flag starts as "true" before any list has
        // loaded; updateUI replaces it once data arrives.
        if ("ta_trade".equals(tradeScene) || "ta_trade_modify".equals(tradeScene)) {
            mHasAddress = "true";
        }

        mShippingAddressAdapter = new ShippingAddressAdapter(this);
        mShippingAddressAdapter.setSelectedSnapshotId(mSelectId);
        mShippingAddressAdapter.setOnItemClickListener(this);
        mShippingAddressAdapter.setSelectListener(this::onEditAddress);
        mShippingAddressAdapter.setInvalidItemListener(this::onDeleteAddress);

        // The loading dialog is closed by showAddresses or onActionError, whichever the load ends
        // in.
        showDialogLoading();

        mShippingAddressPresenter = new ShippingAddressPresenterImpl(this);
        // If prefetched data was observed and succeeded, it is shown directly; a null or failed
        // result falls back to a fresh presenter request. When nothing could be observed, the
        // presenter is asked right away.
        boolean isObserved = observeParallelData("ListShippingAddressParallel", result -> {
            if (result != null && result.success) {
                showAddresses((ArrayList<ShippingAddressInfo>) result.data);
            } else {
                mShippingAddressPresenter.listAddressInfo(tradeScene);
            }
        });
        if (!isObserved) {
            mShippingAddressPresenter.listAddressInfo(tradeScene);
        }
    }

    @Override
    public void onActionError(int code, String errorMessage) {
        // A failed request is logged with its code, message, scene and has-address flag, and then
        // a generic server-error toast is shown.
        dismissDialogLoading();
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "request_list_error", new TrackMap("errMsg", errorMessage).addMap("errCode", String.valueOf(code)).addMap("address_scene", tradeScene).addMap("has_address", mHasAddress));
        showToastMessage(R.string.order_detail_action_server_error_tip, Toast.LENGTH_SHORT);
    }

    @Override
    public void onActionSuccess(ShippingAddressInfo addressInfo, String actionModel) {
        dismissDialogLoading();
        showToastMessage(getString(R.string.wholesale_address_delete_success), Toast.LENGTH_SHORT);

        ArrayList<ShippingAddressInfo> arrayList = mShippingAddressAdapter.getArrayList();
        int index = arrayList.indexOf(addressInfo);
        arrayList.remove(addressInfo);
        // Only an index above zero gets an item-removal animation. Index 0 (the first row) or -1
        // (the item was not found) falls back to a full refresh, e.g. deleting the first of three
        // rows redraws all the rest.
        if (index > 0) {
            mShippingAddressAdapter.notifyItemRemoved(index);
        } else {
            mShippingAddressAdapter.notifyDataSetChanged();
        }

        updateUI(arrayList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child pages leave the list untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_ADD:
                // The empty ADD case falls through, so added and edited addresses are handled in
                // the same way.
                ;
            case REQUEST_CODE_EDIT: {
                ShippingAddressInfo shippingAddressInfo =
                        (ShippingAddressInfo) data.getSerializableExtra("shippingAddress");
                if (shippingAddressInfo != null) {
                    // When the child page returns an address, direct mode selects it and finishes
                    // this page; otherwise the whole list is reloaded from the presenter.
                    if (mIsDirectMode) {
                        onSelectAddress(shippingAddressInfo);
                    } else {
                        showDialogLoading();
                        mShippingAddressPresenter.listAddressInfo(tradeScene);
                    }
                }
                break;
            }
            default: { break; }
        }
    }

    // Opens the add page for a result, passing on every launch parameter, but only while fewer
    // than 50 addresses are loaded.
    public void onAddAddress() {
        // A list that has not loaded yet counts as zero addresses.
        int size = 0;
        if (mShippingAddressAdapter.getArrayList() != null) {
            size = mShippingAddressAdapter.getArrayList().size();
        }
        if (size < 50) {
            Bundle bundle = new Bundle();
            // With no saved addresses the new one is marked to become the default, e.g. size 0
            // gives true and size 3 gives false.
            bundle.putBoolean("forceDefault", size == 0);
            bundle.putString("orderType", mOrderType);
            bundle.putString("taScene", taScene);
            bundle.putString("tradeScene", tradeScene);
            bundle.putString("hasAddress", mHasAddress);
            bundle.putString("from", mFrom);
            bundle.putString("isShowHelpEnter", mIsShowHelpEnter);
            bundle.putString("order_id", mOrderId);
            bundle.putString("sub_scene", mSubScene);
            if (mIsDirectMode) {
                bundle.putString("type", "direct");
            }

            RouteConfig.getInstance().getRouter().jumpPageForResult(this, "enalibaba://addShippingAddress", bundle, REQUEST_CODE_ADD);
        } else {
            // At 50 or more addresses a limit toast is shown instead of opening the page. The
            // click is tracked either way.
            showToastMessage(getResources().getString(R.string.wholesale_address_tip), Toast.LENGTH_SHORT);
        }

        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Click_Add_ShippingAddress", new TrackMap("address_scene", tradeScene).addMap("has_address", mHasAddress));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_shipping_address_bottom_main_action_button) {
            onAddAddress();
        }
    }

    public void onDeleteAddress(ShippingAddressInfo addressInfo) {
        // Deleting the address the caller had selected makes back navigation return RESULT_OK, so
        // the caller knows its selection is gone.
        if (addressInfo != null && TextUtils.equals(addressInfo.getMyAddressSnapshotId(), mSelectId)) {
            mIsNeedRefresh = true;
        }
        showDialogLoading();
        // The presenter reports the outcome through onActionSuccess or onActionError, which also
        // close the loading dialog.
        mShippingAddressPresenter.deleteAddressInfo(addressInfo);
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Delete_ShippingAddress", new TrackMap("address_scene", tradeScene).addMap("has_address", mHasAddress));
    }

    @Override
    public void onDestroy() {
        // Any open menu is dismissed and the presenter is released before the activity itself is
        // destroyed.
        dismissContextMenu();
        mShippingAddressPresenter.onDestroy();
        if (mH5BroadcastReceiver != null) {
            getApplicationContext().unregisterReceiver(mH5BroadcastReceiver);
        }
        mH5BroadcastReceiver = null;
        super.onDestroy();
    }

    // Sends the address to be edited, together with the same launch parameters as onAddAddress,
    // and opens the edit page for a result.
    public void onEditAddress(ShippingAddressInfo addressInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("shippingAddress", addressInfo);
        bundle.putString("orderType", mOrderType);
        bundle.putString("taScene", taScene);
        bundle.putString("tradeScene", tradeScene);
        bundle.putString("hasAddress", mHasAddress);
        bundle.putString("from", mFrom);
        bundle.putString("isShowHelpEnter", mIsShowHelpEnter);
        bundle.putString("order_id", mOrderId);
        bundle.putString("sub_scene", mSubScene);
        if (mIsDirectMode) {
            bundle.putString("type", "direct");
        }

        // The result comes back under REQUEST_CODE_ADD, which onActivityResult handles exactly
        // like REQUEST_CODE_EDIT.
        RouteConfig.getInstance().getRouter().jumpPageForResult(this, "enalibaba://editShippingAddress", bundle, REQUEST_CODE_ADD);
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Click_Edit_Address", new TrackMap("address_scene", tradeScene).addMap("has_address", mHasAddress));
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if (mIsManageMode) {
            return;
        }

        ShippingAddressInfo shippingAddressInfo = mShippingAddressAdapter.getItem(position);
        // Null items and items marked invalid cannot be selected.
        if (shippingAddressInfo == null || shippingAddressInfo.getInvalid()) {
            return;
        }

        // The adapter is told to select the row only when the clicked view is not
        // item_shipping_address_selected_cb.
        if (itemView.getId() != R.id.item_shipping_address_selected_cb) {
            mShippingAddressAdapter.selectPosition(position);
        }
        // Selecting finishes this page, so the tracking event below runs while the activity is
        // already finishing.
        onSelectAddress(shippingAddressInfo);

        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Change_Click", new TrackMap("address_scene", tradeScene).addMap("has_address", mHasAddress));
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        // A long press on any existing item opens the delete menu, even in manage mode. Returning
        // true marks the long press as handled.
        ShippingAddressInfo shippingAddressInfo = mShippingAddressAdapter.getItem(position);

        if (shippingAddressInfo == null) {
            return false;
        }
        showContextMenu(shippingAddressInfo);

        return true;
    }

    public void onSelectAddress(ShippingAddressInfo addressInfo) {
        // The choice is delivered in two ways, as a local broadcast through the application
        // context and as the activity result, both under the "shippingAddress" key, before the
        // page closes.
        LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext()).sendBroadcast(new Intent("addressUpdate").putExtra("shippingAddress", addressInfo));
        setResult(RESULT_OK, new Intent().putExtra("shippingAddress", addressInfo));
        finishActivity();
    }

    @Override
    public void showAddresses(ArrayList<ShippingAddressInfo> addressArrayList) {
        dismissDialogLoading();
        mShippingAddressAdapter.setArrayList(addressArrayList);

        int addressNum = 0;
        if (addressArrayList != null) {
            addressNum = addressArrayList.size();
        }

        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "show_Addresses", new TrackMap("address_scene", tradeScene).addMap("has_address", mHasAddress).addMap("address_num", addressNum));

        // The list is tracked with its size, where a null list counts as 0, before the layout is
        // updated.
        updateUI(addressArrayList);
    }

    // Switches between the empty view and the list and restyles the add button. It also records
    // whether any address exists.
    private void updateUI(ArrayList<ShippingAddressInfo> addressArrayList) {
        if (addressArrayList == null || addressArrayList.isEmpty()) {
            mHasAddress = "false";
            mAddButton.setBackgroundResource(R.drawable.button_common_primary);
            mAddButton.setTextColor(AppCompatResources.getColorStateList(this, R.color.selector_button_text_color));
            mRecyclerViewExtended.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mHasAddress = "true";
            // The flag starts as true and stays true only if every item is invalid, e.g. [invalid,
            // valid] gives false, while [invalid, invalid] gives true.
            boolean isAllInValid = true;
            for (ShippingAddressInfo addressInfo : addressArrayList) {
                isAllInValid = isAllInValid && addressInfo.getInvalid();
            }
            // The add button keeps the primary style when no address is usable or when opened from "ma"
            if (isAllInValid || "ma".equals(mFrom)) {
                mAddButton.setBackgroundResource(R.drawable.button_common_primary);
                mAddButton.setTextColor(AppCompatResources.getColorStateList(this, R.color.selector_button_text_color));
            } else {
                // In this branch at least one usable address exists and the page was not opened
                // from "ma", so the button uses the white style.
                mAddButton.setBackgroundResource(R.drawable.shape_circle_white);
                mAddButton.setTextColor(this.getResources().getColor(R.color.accio_on_primary));
            }
            mRecyclerViewExtended.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void showContextMenu(ShippingAddressInfo addressInfo) {
        // Any earlier menu is closed first, so only one dialog is ever open.
        dismissContextMenu();
        mContextMenuDialog = new ContextMenuDialog(ListShippingAddressActivity.this);
        ArrayList<String> itemList = new ArrayList<String>();
        final String deleteButtonString = getString(R.string.wholesale_address_delete);
        itemList.add(deleteButtonString);
        mContextMenuDialog.setMenuArray(itemList);
        mContextMenuDialog.setOnItemClickListener((parent, view, position, id) -> {
            mContextMenuDialog.dismiss();
            // The tapped row is matched by its label; "Delete" is the only entry, so any other
            // label does nothing.
            if (mContextMenuDialog.getItem(position).equals(deleteButtonString)) {
                onDeleteAddress(addressInfo);
            }
        });
        mContextMenuDialog.show();

        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Slide_Click", new TrackMap("address_scene", tradeScene).addMap("has_address", mHasAddress));
    }

    // This can be called when no menu was ever created or when the menu is already hidden.
    public void dismissContextMenu() {
        if (mContextMenuDialog != null && mContextMenuDialog.isShowing()) {
            mContextMenuDialog.dismiss();
        }
    }
}
