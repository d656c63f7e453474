/*
 * An Android screen for editing one shipping address: it hosts an address-form fragment, copies
 * routing extras into scene and order fields on that fragment, and sends the form's address to a
 * presenter when the user submits. The presenter answers through onActionSuccess or onActionError.
 * On success with a corrected address, the screen opens a confirmation popup; otherwise it returns
 * the address as its result and finishes. initRuntimeEnv must set the page id, presenter and
 * country fields before initBodyControl builds the fragment from them. Back presses may first show
 * a one-time save dialog, and most steps send tracking events tagged with the page id.
 */
package android.alibaba.member.address.activity;

import android.alibaba.member.address.fragment.NewSecondSecondShippingAddressFragment;
import android.alibaba.member.address.presenter.ShippingAddressPresenter;
import android.alibaba.member.address.presenter.ShippingAddressPresenterImpl;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.member.util.LocalDataUtils;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.alibaba.intl.android.button.BaseParentButton;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;

import java.util.ArrayList;

import unnamed.ModalPopupUtils;
import unnamed.SignInRequiredInterceptor;
import unnamed.ShippingAddressDialogs;
import unnamed.TouchUtils;

/**
 * Registered under the editShippingAddress route scheme, with SignInRequiredInterceptor attached
 * as its before hook.
 */
@RouteScheme(scheme_host = "editShippingAddress", before = SignInRequiredInterceptor.class)
public class EditShippingAddressActivity extends BaseParentSecondaryActivity
        implements ShippingAddressPresenter.ShippingAddressViewer, View.OnClickListener {
    /**
     * Request code for the corrected-address popup; its result comes back through
     * onActivityResult, which hands it to the fragment.
     */
    private static final int REQUEST_CODE_CONFIRM_ADDRESS = 520;

    /**
     * Declared as the base fragment type but cast to NewSecondSecondShippingAddressFragment at
     * every use; it is assigned in initBodyControl.
     */
    private ParentBaseFragment mShippingAddressFragment;
    private ShippingAddressPresenter mShippingAddressPresenter;
    private BaseParentButton button;
    /**
     * Stays zero until the end of initRuntimeEnv; onDestroy subtracts it to get the time spent on
     * the page.
     */
    private long startTime;
    private String taScene, tradeScene;
    private String hasAddress;
    private String mIsShowHelpEnter;
    private String mOrderId;
    private String mSubScene;

    public EditShippingAddressActivity() {
        startTime = 0;
    }

    @NonNull
    private Intent getIntent(ShippingAddressInfo.AddressCorrectedInfo addressCorrectedInfo) {
        // This one-argument overload builds the popup intent; calls to getIntent() with no
        // arguments still reach the activity's launch intent.
        Intent intentToConfirmAddressPopupAc = new Intent(EditShippingAddressActivity.this, ConfirmAddressPopupActivity.class);
        intentToConfirmAddressPopupAc.putExtra("addressCorrectedInfo", addressCorrectedInfo);
        intentToConfirmAddressPopupAc.putExtra("popupHeightType", ModalPopupUtils.PopupOptions.HEIGHT_TYPE_DEFAULT);
        intentToConfirmAddressPopupAc.putExtra("enablePopupSwipeClose", ModalPopupUtils.PopupOptions.SWIPE_CLOSE_DEFAULT);
        return intentToConfirmAddressPopupAc;
    }

    /**
     * mPageId is the creation time in milliseconds with the account id appended, for example 1000
     * and "u7" give "1000u7". It tags tracking events and is sent with the address.
     */
    private String mPageId, mCountryCode, mCountryName;

    /**
     * If the form returns no address, nothing is submitted and only the generic ShipAddress_Click
     * event fires. The correction type is null from the submit button and caller-supplied from
     * saveAndContinue. Correction is always requested.
     */
    private void onEditShippingAddress(String correctionOperationType) {
        ShippingAddressInfo shippingAddressInfo = ((NewSecondSecondShippingAddressFragment) mShippingAddressFragment).getShippingAddressInfo();
        if (shippingAddressInfo != null) {
            if (!TextUtils.isEmpty(taScene)) {
                shippingAddressInfo.setScene(taScene);
            }
            shippingAddressInfo.setMyFromActualPlace(((NewSecondSecondShippingAddressFragment) mShippingAddressFragment).getFilter());
            shippingAddressInfo.setRequireCorrection(true);
            shippingAddressInfo.setCorrectionOperationType(correctionOperationType);
            shippingAddressInfo.setAddressPageId(mPageId);
            // The loading dialog is shown before the request and dismissed in onActionSuccess or
            // onActionError.
            showDialogLoading();
            mShippingAddressPresenter.updateAddressInfo(shippingAddressInfo);
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ShipAddress_Click_Request", new TrackMap("pageIdentity", mPageId));
        }
        // Fires on every attempt, whether or not a request was sent.
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ShipAddress_Click", new TrackMap("pageIdentity", mPageId));
    }

    /**
     * Public entry point that submits with a given correction type instead of the null the submit
     * button uses.
     */
    public void saveAndContinue(String type) {
        onEditShippingAddress(type);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. Focus is cleared and the keyboard hidden only when the
        // touch lands outside both the focused input and the submit button; the event always
        // continues to super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //获得当前得到焦点的View
            View v = getCurrentFocus();
            if (TouchUtils.isTouchOutsideFocusedInput(v, ev)) {
                // hide the keyboard when the touch is outside the focused input and the submit button
                if (TouchUtils.isTouchOutsideView(button, ev)) {
                    ((NewSecondSecondShippingAddressFragment) mShippingAddressFragment).clearAllEditTextFocus();
                    KeyboardUtil.hideKeyboard(v);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public String getActivityNavTitle() {
        return getString(R.string.wholesale_place_order_change_shipping_address);
    }

    @Override
    public ParentSecondaryActivity getActivityParentSecondary() {
        return this;
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_add_shipping_address_info;
    }

    @Override
    public void initBodyControl() {
        super.initBodyControl();
        // The fragment gets the page id and the country values that initRuntimeEnv set earlier, so
        // those fields must already be filled.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        NewSecondSecondShippingAddressFragment fragment =
                NewSecondSecondShippingAddressFragment.newInstance("", mPageId, mCountryCode, mCountryName, null);
        transaction.add(R.id.fragment_container, fragment, "NewSecondSecondShippingAddressFragment");
        transaction.commit();
        // The shippingAddress extra may be absent, in which case null is passed to the fragment
        // unchanged.
        ShippingAddressInfo shippingAddressInfo = (ShippingAddressInfo) getIntent().getSerializableExtra("shippingAddress");
        fragment.setShippingAddressInfo(shippingAddressInfo);
        mShippingAddressFragment = fragment;
        boolean isFromDirectPurchase = false;
        Bundle bundle = getIntent().getExtras();
        // With no extras, the scene and order fields stay null, the fragment setters are skipped,
        // and the button keeps its default label.
        if (bundle != null) {
            String type = bundle.getString("type", "");
            isFromDirectPurchase = TextUtils.equals("direct", type);

            String orderType = bundle.getString("orderType", "");
            String isOnlyOneError = bundle.getString("isOnlyOneError", "");
            String from = bundle.getString("from", "");
            taScene = bundle.getString("taScene", "");
            tradeScene = bundle.getString("tradeScene", "");
            hasAddress = bundle.getString("hasAddress", "");
            // tradeScene falls back only when its extra is empty: from "ma" gives "address_book"
            // and from "chat" gives "communication"; any other from value leaves it empty.
            if (TextUtils.isEmpty(tradeScene) && "ma".equals(from)) {
                tradeScene = "address_book";
            }
            if (TextUtils.isEmpty(tradeScene) && "chat".equals(from)) {
                tradeScene = "communication";
            }
            mIsShowHelpEnter = bundle.getString("isShowHelpEnter", "");
            // order_id and sub_scene are read without defaults, so they can be null.
            mOrderId = bundle.getString("order_id");
            mSubScene = bundle.getString("sub_scene");
            fragment.setOrderType(orderType);
            fragment.setIsOnlyOneError(isOnlyOneError);
            fragment.setTaScene(taScene);
            fragment.setTradeScene(tradeScene);
            fragment.setHasAddress(hasAddress);
            fragment.setOrderId(mOrderId);
            fragment.setSubScene(mSubScene);
        }


        button = (BaseParentButton) findViewById(R.id.activity_add_shipping_address_submit_btn);
        button.setOnClickListener(this);
        // The "direct" type only swaps the button label to the confirm text.
        if (isFromDirectPurchase) {
            button.setText(R.string.wholesale_shipping_address_confirm);
        }

    }



    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();
        // If the save dialog is due, it is shown and marked closed, and the screen stays open.
        // Otherwise the fragment is told first, then this callback disables itself and
        // re-dispatches the back press so the next handler runs; without disabling, the dispatch
        // would call this callback again. It re-enables afterwards.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                String userEmail = BizMember.getInstance().getDecryptedAliId(EditShippingAddressActivity.this);
                boolean isSaveDialogDue = ShippingAddressDialogs.isSaveDialogDue(EditShippingAddressActivity.this, userEmail);
                if (isSaveDialogDue) {
                    ShippingAddressDialogs.showSaveDialog(EditShippingAddressActivity.this, mShippingAddressFragment, getPageInfo());
                    ShippingAddressDialogs.markSaveDialogClosed(EditShippingAddressActivity.this, userEmail);
                } else {
                    if (mShippingAddressFragment != null) {
                        ((NewSecondSecondShippingAddressFragment) mShippingAddressFragment).onBackPressed();
                    }
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        // Created before the page id and before any submit, since onEditShippingAddress calls it
        // directly.
        mShippingAddressPresenter = new ShippingAddressPresenterImpl(this);
        long currentTime = System.currentTimeMillis();
        String userId = MemberInterface.getInstance().getCurrentAccountId();
        mPageId = String.valueOf(currentTime);
        // With no account id, the page id is the timestamp alone.
        if (!TextUtils.isEmpty(userId)) {
            mPageId = currentTime + userId;
        }
        BusinessTrackInterface.getInstance().onPageEnter(this, getPageInfo(), new TrackMap("pageIdentity", mPageId));
        // Country code and name are taken from the same launch extra that initBodyControl later
        // reads; the code is also tracked as chooseCountry.
        ShippingAddressInfo shippingAddressInfo = (ShippingAddressInfo) getIntent().getSerializableExtra("shippingAddress");
        if (shippingAddressInfo != null) {
            mCountryCode = shippingAddressInfo.getMyCountryCode();
            mCountryName = shippingAddressInfo.getMyCountryName();
        }
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "enter_page", new TrackMap("pageIdentity", mPageId).addMap("chooseCountry", mCountryCode));
        startTime = System.currentTimeMillis();
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily, so every tracking call shares one AddressForm page object.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("AddressForm");
        }
        return mPageTrackInfo;
    }

    @Override
    public void onActionError(int action, String errorMsg) {
        // The action code is tracked as errCode; an empty message falls back to the generic
        // server-error string in the dialog.
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ShipAddress_Fail", new TrackMap("error", errorMsg).addMap("errCode", action).addMap("pageIdentity", mPageId));
        dismissDialogLoading();
        ShippingAddressDialogs.showErrorDialog(EditShippingAddressActivity.this, TextUtils.isEmpty(errorMsg) ? getString(R.string.severerror) : errorMsg);
    }

    @Override
    public void onActionSuccess(ShippingAddressInfo addressInfo, String tip) {
        dismissDialogLoading();
        // A corrected address moves the flow into the confirmation popup and keeps this screen
        // open; without one, the address is returned with RESULT_OK and the screen finishes.
        ShippingAddressInfo.AddressCorrectedInfo addressCorrectedInfo = addressInfo.addressCorrectedInfo;
        if (addressCorrectedInfo != null && addressCorrectedInfo.correctedAddress != null) {
            ((NewSecondSecondShippingAddressFragment) mShippingAddressFragment).setShippingAddressCorrectedInfo(addressCorrectedInfo);
            Intent intent = getIntent(addressInfo.addressCorrectedInfo);
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_ADDRESS);
            BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "Confirm_Address_Show");
        } else {
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ShipAddress_Sussess", new TrackMap("pageIdentity", mPageId));
            setResult(Activity.RESULT_OK, new Intent().putExtra("shippingAddress", addressInfo));
            finishActivity();
        }
    }

    @Override
    public void showAddresses(ArrayList<ShippingAddressInfo> shippingAddresses) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including REQUEST_CODE_CONFIRM_ADDRESS, is forwarded to the fragment; the
        // activity does not look at request codes itself.
        if (mShippingAddressFragment != null) {
            mShippingAddressFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is handled, and it submits with a null correction type.
        if (v.getId() == R.id.activity_add_shipping_address_submit_btn) {
            onEditShippingAddress(null);
        }
    }


    @Override
    public void onDestroy() {
        // Milliseconds elapsed since initRuntimeEnv set startTime, sent as a string with the page
        // id.
        long durationTime = System.currentTimeMillis() - startTime;
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "EditShipAddress_duration", new TrackMap("duration", String.valueOf(durationTime)).addMap("pageIdentity", mPageId));
        if (mShippingAddressPresenter != null) {
            mShippingAddressPresenter.onDestroy();
        }
        // Resets the last-error key kept by LocalDataUtils to null as the screen goes away.
        LocalDataUtils.setLastErrorMdsKey(null);
        super.onDestroy();
    }

}
