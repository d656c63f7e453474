/*
 * Shows zip-code suggestions in a RecyclerView and narrows a fixed list by a typed query. filter
 * stores the query and rebuilds filteredItems. Binding then hands each text and the current query
 * to the view holder, which bolds the matching part and reports clicks with the row's text and
 * position.
 */
package android.alibaba.member.address.adapter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ZipCodeSuggestionAdapter extends RecyclerView.Adapter<ZipCodeSuggestionAdapter.ZipCodeSuggestionViewHolder> {

    /**
     * This is the full list passed in. filteredItems starts as this same list and goes back to it
     * when the query is empty.
     */
    public final ArrayList<String> allItems;
    public List<String> filteredItems;
    public String query = "";
    public OnItemClickListener onItemClickListener;

    public ZipCodeSuggestionAdapter(ArrayList<String> items) {
        this.allItems = items;
        this.filteredItems = items;
    }

    public void filter(String query) {
        this.query = query;
        String lowerCaseQuery = query.toLowerCase();
        // A non-empty query keeps items that contain it ignoring case but are not exactly equal to
        // it, then puts the query itself at index 0 so the typed text is always the first row. For
        // items 10001, 10010 and 20010 with query 100, the rows become 100, 10001, 10010.
        if (!TextUtils.isEmpty(query)) {
            filteredItems = allItems.stream()
                    .filter(item -> item.toLowerCase().contains(lowerCaseQuery) && !item.equals(query))
                    .collect(Collectors.toList());
            filteredItems.add(0, query);
        } else {
            // An empty query shows the whole list again.
            filteredItems = allItems;
        }
        notifyDataSetChanged();
    }

    public String getQuery() {
        return query;
    }

    @Override
    public void onBindViewHolder(@NonNull ZipCodeSuggestionViewHolder holder, int position) {
        holder.bind(filteredItems.get(position), query);
        holder.bindClickListener(onItemClickListener, position);
    }

    @NonNull
    @Override
    public ZipCodeSuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_zip_code_suggestion, parent, false);

        return new ZipCodeSuggestionViewHolder(itemView);
    }

    public interface OnItemClickListener {
        void onItemClick(String text, int index);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    public static class ZipCodeSuggestionViewHolder extends RecyclerView.ViewHolder {
        public final TextView codeText;
        public String text;

        public static final StyleSpan highlightSpan = new StyleSpan(Typeface.BOLD);

        public ZipCodeSuggestionViewHolder(View itemView) {
            super(itemView);
            this.codeText = itemView.findViewById(R.id.id_zip_code_suggestion_code);
        }

        public void bindClickListener(OnItemClickListener onItemClickListener, int index) {
            // The lambda reads the text field at click time, so it reports the text from the
            // latest bind. The index is the position captured when the listener was set.
            itemView.setOnClickListener(v -> onItemClickListener.onItemClick(text, index));
        }

        public void bind(String text, String query) {
            this.text = text;
            SpannableString spannableText = new SpannableString(text);

            if (!TextUtils.isEmpty(query)) {
                final String lowerCaseText = text.toLowerCase();
                final String lowerCaseQuery = query.toLowerCase();

                // Only the first case-insensitive match is bolded. Text 10010 with query 001 gives
                // start 1 and end 4, which bolds characters 1 to 3. No match (start -1) leaves the
                // text plain.
                final int start = lowerCaseText.indexOf(lowerCaseQuery);
                final int end = start + query.length();
                if (start >= 0) {
                    spannableText.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            codeText.setText(spannableText);
        }
    }
}
