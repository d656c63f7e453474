/*
 * Lists MatchInfo entries, each row with a check or close icon and the entry's text. Matched rows
 * use the primary color, and bold type in product search mode. Unmatched rows use the secondary
 * color and normal type. The list and the mode are fixed at construction.
 */
package unnamed

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.alibaba.intl.android.font.FontCompat

class MatchesAdapter(private val matchesInfoList: List<MatchInfo>, private val isProductSearch: Boolean) :
    RecyclerView.Adapter<MatchesAdapter.MatchViewHolder>() {

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        val match = matchesInfoList[position]
        holder.icon.setImageResource(
            if (match.isMatched) R.drawable.ic_work_check else R.drawable.ic_close_primary
        )
        // Both branches set color and typeface, because a recycled holder may still carry the
        // previous row's styling.
        if (match.isMatched) {
            holder.content.setTextColor(
                ContextCompat.getColor(holder.itemView.context, R.color.accio_on_primary)
            )
            holder.content.setTypeface(FontCompat.getTextViewTypeface(Typeface.SANS_SERIF), if (isProductSearch) Typeface.BOLD else Typeface.NORMAL)
        } else {
            holder.content.setTextColor(
                ContextCompat.getColor(holder.itemView.context, R.color.accio_on_secondary)
            )
            holder.content.setTypeface(FontCompat.getTextViewTypeface(Typeface.SANS_SERIF), Typeface.NORMAL)
        }
        holder.content.text = match.content
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        // Inflated with attachToRoot false, so RecyclerView attaches the row itself.
        return MatchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_matches, parent, false))
    }

    override fun getItemCount(): Int {
        return matchesInfoList.size
    }

    /**
     * Looks up its views once per holder instead of on every bind.
     */
    class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val content: TextView = itemView.findViewById(R.id.tv_content)
    }
}
