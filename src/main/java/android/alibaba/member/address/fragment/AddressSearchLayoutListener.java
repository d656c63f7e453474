/*
 * Builds the address autocomplete popup once the address field has been laid out, then handles
 * picks from it. Choosing a row sends a tracking event. The row's text is then either written
 * straight into the field or resolved by the fragment's presenter using its place id.
 */
package android.alibaba.member.address.fragment;

import android.alibaba.member.address.adapter.AddressSearchAdapter;
import android.alibaba.member.address.sdk.pojo.AddressSearchResult;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.text.Html;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListPopupWindow;

import com.alibaba.intl.android.graphics.scroller.ListViewInScrollView;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;

import java.util.ArrayList;

public class AddressSearchLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final NewSecondSecondShippingAddressFragment fragment;

    public AddressSearchLayoutListener(NewSecondSecondShippingAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // With no activity, nothing is built and the listener stays registered for a later layout
        // pass. Otherwise it unregisters itself first, so the popup and adapter are built once.
        if (fragment.getActivity() == null) return;
        fragment.mAddressTil.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        ListViewInScrollView listView = new ListViewInScrollView(fragment.getActivity());
        listView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setDivider(null);
        fragment.addressPopupWindow = new ListPopupWindow(fragment.getActivity());
        fragment.mAddressSearchAdapter = new AddressSearchAdapter(fragment.getContext());

        fragment.addressPopupWindow.setAdapter(fragment.mAddressSearchAdapter);
        fragment.addressPopupWindow.setAnchorView(fragment.mAddressTil);
        // HTML mode is on because suggestion text can carry bold tags, which the adapter then
        // renders as bold.
        fragment.mAddressSearchAdapter.setOpenHtml(true);

        fragment.addressPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // Clicks past the end of the adapter's list are ignored. The tracking event is sent
            // before the null-result and activity checks.
            if (fragment.mAddressSearchAdapter.getArrayList() != null && fragment.mAddressSearchAdapter.getArrayList().size() > position) {
                BusinessTrackInterface.getInstance().trackPageWithName("Use_GoogleMap", "ShipAddress_Associate_search",
                    new TrackMap("input", fragment.mShippingAddressInfo.getMyAddress1())
                        .addMap("index", String.valueOf(position))
                        .addMap("address_scene", fragment.mTradeScene)
                        .addMap("has_address", fragment.mHasAddress)
                        .addMap("pageIdentity", fragment.pageIdentity)
                        .addMap("order_id", fragment.mOrderId)
                        .addMap("sub_scene", fragment.mSubScene)
                        .addMap("chooseCountry", fragment.mCountryCode)
                );
                AddressSearchResult result = fragment.mAddressSearchAdapter.getArrayList().get(position);
                if (result == null) {
                    return;
                }

                if (fragment.getActivity() == null) {
                    return;
                }

                // Any row but the first sets the fragment's flags that suppress state and city
                // linkage and verification, so those fields are not updated from the pick. The
                // first row leaves the flags unchanged.
                if (position != 0) {
                    //手动选择联动结果，需要抑制联动操作，防止更新地址
                    fragment.isStateSelectUpdating = true;
                    fragment.isCitySelectUpdating = true;
                    fragment.notOpenCityVerify = true;
                    fragment.notOpenStateVerify = true;
                }

                final String placeId = result.placeId;
                //处理出来其他不需要列表查询的地点
                if (TextUtils.isEmpty(placeId)) {
                    KeyboardUtil.hideKeyboard(fragment.address1);
                    if (fragment.addressPopupWindow != null) {
                        fragment.addressPopupWindow.dismiss();
                        //还原数据和初始化列表
                        fragment.mAddressSearchAdapter.setArrayList(new ArrayList<AddressSearchResult>());
                        fragment.address1.clearFocus();
                        // Bold tags are removed before Html.fromHtml, so "<b>Main</b> St" becomes
                        // "Main St" in plain style.
                        fragment.address1.setText(Html.fromHtml(result.mainText.replace("<b>", "").replace("</b>", "")));
                    }
                }
                //国际化实现
                else {
                    LanguageSetModel languageSetModel = LanguageInterface.getInstance().getAppLanguageSetting();
                    //请求实现
                    fragment.mGoogleMapAddressPresenter.queryActualPlace(placeId, result.mainText, languageSetModel.getLocale().getLanguage(), fragment.mShippingAddressInfo.getMyCountryCode(), fragment.pageIdentity);
                }
            }
        });
    }
}
