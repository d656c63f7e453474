/*
 * Backs a drop-down list of previously used login accounts. setArrayList fills the adapter's own
 * list and refreshes it. getDropDownView builds each account row and forwards row taps and long
 * presses to the listeners set through the two setters, while getView supplies the closed-state
 * view. Views are recycled per layout by a string tag, so a view inflated for one role is not
 * reused for the other.
 */
package com.ali.user.mobile.icbu.login.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.ali.user.mobile.icbu.utils.AccountUtil;
import com.ali.user.mobile.rpc.HistoryAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountHistoryAdapter extends BaseAdapter {
    public interface SpinnerItemOnLongClickListener {
        public void onItemLongClick(View v, int position);
    }

    public interface SpinnerItemClickListener {
        public void onItemClick(View v, int position);
    }

    protected ArrayList<HistoryAccount>   mDataList;
    protected Context                     mContext;
    protected LayoutInflater              layoutInflater;

    private SpinnerItemOnLongClickListener mOnLongClickListener;

    private SpinnerItemClickListener       mOnClickListener;

    private int                            mConvertViewId;
    private int                            mDropDownView;

    /**
     * convertViewId is the layout getView inflates and dropDownView is the one for each drop-down
     * row; the list starts empty, so getCount is 0 until setArrayList runs.
     */
    public AccountHistoryAdapter(Context context, int convertViewId, int dropDownView) {
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        mDataList = new ArrayList<HistoryAccount>();
        this.mConvertViewId = convertViewId;
        mDropDownView = dropDownView;
    }

    @Override
    public int getCount() {
        if (mDataList == null) {
            return 0;
        }
        return mDataList.size();
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // A recycled view whose tag is not DROPDOWN came from the other layout and is replaced by
        // a fresh drop-down inflation.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = layoutInflater.inflate(mDropDownView, parent, false);
            convertView.setTag("DROPDOWN");    
        }
        // Listeners are set again on every call so a recycled row reports its current position,
        // not an old one; returning true consumes the long press so no click follows it.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onItemLongClick(v, position);
                }
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(v, position);
                }
            }
        });
        HistoryAccount loginHistory = getItem(position);
        if (loginHistory != null) {
            // The drop-down layout must contain this TextView; it shows userInputName after
            // passing it through AccountUtil.hideAccount.
            final TextView textview = (TextView) convertView.findViewById(R.id.aliuser_id_item_account_name_auto_tv);
            textview.setText(AccountUtil.hideAccount(loginHistory.userInputName));
        }
        return convertView;
    }

    @Override
    public HistoryAccount getItem(int position) {
        if (mDataList == null) {
            return null;
        }
        // A position outside 0..size-1 makes ArrayList.get throw IndexOutOfBoundsException.
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Only a view tagged NON_DROPDOWN is reused; a null view or any other view gets a fresh
        // inflation of the closed-state layout.
        if (convertView != null && convertView.getTag().toString().equals("NON_DROPDOWN")) {
            view = convertView;
        } else {
            view = layoutInflater.inflate(mConvertViewId, parent, false);
            view.setTag("NON_DROPDOWN");
        }
        return view;
    }

    public void setAccountOnLongClickListener(SpinnerItemOnLongClickListener listener) {
        this.mOnLongClickListener = listener;
    }

    public void setArrayList(List<HistoryAccount> accountArray) {
        if (mDataList == null) {
            mDataList = new ArrayList<HistoryAccount>();
        }
        // The list is replaced, not appended to: a null or empty argument leaves the adapter
        // empty, and later changes to the caller's list are not seen until the next call.
        mDataList.clear();
        if (accountArray != null && accountArray.size() > 0) {
            mDataList.addAll(accountArray);
        }
        notifyDataSetChanged();
    }

    public void setOnAccountClickListener(SpinnerItemClickListener listener) {
        this.mOnClickListener = listener;
    }
}
