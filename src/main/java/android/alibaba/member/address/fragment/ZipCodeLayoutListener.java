/*
 * Builds the zip-code popup once the zip field has been laid out and handles picks from it. It
 * creates the popup and a ZipCodeSearchAdapter, stores both on the fragment and anchors the popup
 * to the field. A picked region is passed to the fragment's selectActualRegionResult.
 */
package android.alibaba.member.address.fragment;

import android.alibaba.member.address.adapter.ZipCodeSearchAdapter;
import android.alibaba.member.address.sdk.pojo.RegionEntity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListPopupWindow;

import com.alibaba.intl.android.graphics.scroller.ListViewInScrollView;

public class ZipCodeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final NewSecondSecondShippingAddressFragment fragment;

    public ZipCodeLayoutListener(NewSecondSecondShippingAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        if (fragment.getActivity() == null) return;
        // Unregistered first so the popup is built once. With no activity, the listener stays
        // registered for a later pass.
        fragment.zipCodeTil.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        ListViewInScrollView listView = new ListViewInScrollView(fragment.getActivity());
        listView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setDivider(null);
        fragment.zipCodePopupWindow = new ListPopupWindow(fragment.getActivity());
        fragment.mZipCodeSearchAdapter = new ZipCodeSearchAdapter(fragment.getContext());

        fragment.zipCodePopupWindow.setAdapter(fragment.mZipCodeSearchAdapter);
        fragment.zipCodePopupWindow.setAnchorView(fragment.zipCodeTil);

        fragment.zipCodePopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // A position past the list, a null entry or a detached activity ends the click with no
            // effect.
            if (fragment.mZipCodeSearchAdapter.getArrayList() != null && fragment.mZipCodeSearchAdapter.getArrayList().size() > position) {
                RegionEntity entity = fragment.mZipCodeSearchAdapter.getArrayList().get(position);
                if (entity == null) return;
                if (fragment.getActivity() == null) return;

                // Rows after the first set the fragment's flags that suppress state and city
                // linkage and verification before the region is applied. The first row leaves the
                // flags as they are.
                if (position != 0) {
                    //手动选择联动结果，需要抑制联动操作，防止更新地址
                    fragment.isStateSelectUpdating = true;
                    fragment.isCitySelectUpdating = true;
                    fragment.notOpenStateVerify = true;
                    fragment.notOpenCityVerify = true;
                }

                fragment.selectActualRegionResult(entity);
            }
        });
    }
}
