/*
 * Renders zip-code results into the same two-line row layout that address suggestions use. The zip
 * code goes on the first line in bold, and "city, province" goes on the second. Each line is
 * hidden when its data is missing.
 */
package android.alibaba.member.address.adapter;

import android.alibaba.member.address.sdk.pojo.RegionEntity;
import android.alibaba.support.base.adapter.ParentBaseAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnetra.android.app.R;

public class ZipCodeSearchAdapter extends ParentBaseAdapter<RegionEntity> {

    public ZipCodeSearchAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = getLayoutInflater().inflate(R.layout.item_shipping_address_search_result, null);
        }

        RegionEntity entity = getItem(position);
        // A null item returns the row without changing its contents.
        if (entity == null) return view;

        TextView tv1 = view.findViewById(R.id.id_shipping_address_search_result_title1);
        TextView tv2 = view.findViewById(R.id.id_shipping_address_search_result_title2);
        if (!TextUtils.isEmpty(entity.zip)) {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(entity.zip);
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            tv1.setVisibility(View.GONE);
        }

        // Both province and city must be non-null with non-empty names, or the whole line is
        // hidden. For example, city Austin and province Texas give "Austin, Texas".
        if (entity.province != null && !TextUtils.isEmpty(entity.province.name) && entity.city != null && !TextUtils.isEmpty(entity.city.name)) {
            tv2.setText(entity.city.name + ", " + entity.province.name);
            tv2.setVisibility(View.VISIBLE);
        } else {
            tv2.setVisibility(View.GONE);
        }
        return view;
    }
}
