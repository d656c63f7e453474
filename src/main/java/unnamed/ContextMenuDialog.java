package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing named actions; tapping one closes the dialog and reports the position.
 */
public class ContextMenuDialog {

    private final Context mContext;
    private final List<String> mMenus = new ArrayList<>();
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private Dialog mDialog;

    public ContextMenuDialog(Context context) {
        mContext = context;
    }

    public void setMenuArray(List<String> menus) {
        mMenus.clear();
        if (menus != null) {
            mMenus.addAll(menus);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public String getItem(int position) {
        return mMenus.get(position);
    }

    public void show() {
        ListView list = new ListView(mContext);
        list.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, mMenus));
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, view, position, id);
            }
        });
        mDialog = new Dialog(mContext);
        mDialog.setContentView(list);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
