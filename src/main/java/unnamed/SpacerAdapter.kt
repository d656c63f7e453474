package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R

/**
 * One empty row at the end of the chat list whose height the round manager sets, so the last
 * round can scroll up to the top of the screen.
 */
class SpacerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var height = 0

    fun getHeight(): Int = height

    fun setHeight(height: Int) {
        this.height = height
    }

    override fun getItemCount(): Int = 1

    override fun getItemViewType(position: Int): Int = R.id.tag_chat_spacer

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height)
    }
}
