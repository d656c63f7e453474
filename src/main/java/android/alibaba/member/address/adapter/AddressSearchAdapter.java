/*
 * Renders address suggestions into a two-line row layout, with each result's main text on the
 * first line and its secondary text on the second. A line with no text is hidden. A switch decides
 * whether the text is parsed as HTML markup or shown as typed.
 */
package android.alibaba.member.address.adapter;

import android.alibaba.member.address.sdk.pojo.AddressSearchResult;
import android.alibaba.support.base.adapter.ParentBaseAdapter;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnetra.android.app.R;

/**
 * 地址联想
 */
public class AddressSearchAdapter extends ParentBaseAdapter<AddressSearchResult> {

    /**
     * When true, both lines go through Html.fromHtml, so markup such as bold tags is rendered
     * instead of shown as characters. It is false until setOpenHtml changes it.
     */
    private boolean openHtml = false;

    public AddressSearchAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is. A new row is inflated only when the list passes null.
        if (view == null) {
            view = getLayoutInflater().inflate(R.layout.item_shipping_address_search_result, null);
        }

        AddressSearchResult entity = getItem(position);
        // A null item returns the row without touching its text or visibility.
        if (entity == null) return view;

        TextView tv1 = (TextView) view.findViewById(R.id.id_shipping_address_search_result_title1);
        TextView tv2 = (TextView) view.findViewById(R.id.id_shipping_address_search_result_title2);

        if (!TextUtils.isEmpty(entity.mainText)) {
            tv1.setVisibility(View.VISIBLE);

            if (openHtml) {
                tv1.setText(Html.fromHtml(entity.mainText));
            } else {
                tv1.setText(entity.mainText);
            }
        } else {
            tv1.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(entity.secondaryText)) {

            if (openHtml) {
                tv2.setText(Html.fromHtml(entity.secondaryText));
            } else {
                tv2.setText(entity.secondaryText);
            }
            tv2.setVisibility(View.VISIBLE);
        } else {
            tv2.setVisibility(View.GONE);
        }
        return view;
    }

    public void setOpenHtml(boolean openHtml) {
        this.openHtml = openHtml;
    }
}
