/*
 * The entries live in one list that backs an ArrayAdapter on a plain ListView, so setMenuArray
 * replaces the list's contents in place and notifies the adapter. The installed click listener
 * wraps the caller's and dismisses the dialog first, so the dialog is already closing when the
 * caller's code runs.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing menu entries; a tap closes it and reports the entry's position.
 */
public class ContextMenuDialog extends Dialog {
    private final List<String> items = new ArrayList<>();
    private final ListView listView;
    private final ArrayAdapter<String> adapter;

    public ContextMenuDialog(Context context) {
        super(context);
        listView = new ListView(context);
        // The adapter holds a reference to items, which is why the list stays final and is edited
        // in place rather than replaced.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    public void setMenuArray(List<String> menu) {
        items.clear();
        // A null menu leaves the dialog with no entries.
        if (menu != null) {
            items.addAll(menu);
        }
        adapter.notifyDataSetChanged();
    }

    public String getItem(int position) {
        // Click positions index this same list, so a listener can map its position back to the
        // entry; an out-of-range position throws.
        return items.get(position);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.onItemClick(parent, view, position, id);
            }
        });
    }
}
