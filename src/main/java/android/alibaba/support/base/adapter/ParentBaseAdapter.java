/*
 * Keeps its items in mArrayList, which stays null until a list is set or getArrayList creates one.
 * getCount and getItem treat null as empty. setArrayList keeps the caller's list object itself and
 * redraws.
 */
package android.alibaba.support.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over an ArrayList of items: subclasses only build the row views. Setting a new
 * list redraws the rows; a null list counts as empty.
 */
public abstract class ParentBaseAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected ArrayList<T> mArrayList;
    private LayoutInflater mLayoutInflater;

    public ParentBaseAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    public ArrayList<T> getArrayList() {
        // Creates the list lazily so callers can add to it; adding this way does not notify the
        // adapter.
        if (mArrayList == null) {
            mArrayList = new ArrayList<>();
        }
        return mArrayList;
    }

    public void setArrayList(ArrayList<T> arrayList) {
        mArrayList = arrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    @Override
    public T getItem(int position) {
        // Negative or out-of-range positions return null instead of throwing.
        if (mArrayList == null || position < 0 || position >= mArrayList.size()) {
            return null;
        }
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }
}
