/*
 * RecyclerView adapter that shows a list of strings, one per row, each in an inflated TextView;
 * setData replaces the whole list and redraws every row.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R

class CustomOptionAdapter : RecyclerView.Adapter<CustomOptionAdapter.OptionViewHolder>()  {

    /**
     * The adapter's own list, which setData clears and refills rather than keeping the caller's
     * list.
     */
    private val items = mutableListOf<String>()

    inner class OptionViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // 加载布局
        val view = inflater.inflate(R.layout.item_custom_option, parent, false) as TextView
        // 创建ViewHolder并返回
        return OptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        // 绑定数据
        holder.textView.text = items[position]
    }

    override fun getItemCount(): Int {
        // 返回数据集合的大小
        return items.size
    }

    /**
     * Uses a full refresh because the whole list is swapped at once and no per-item diff is
     * computed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public fun setData(dataList: List<String>?) {
        items.clear()
        // Null or empty input leaves the list empty, so getItemCount returns zero.
        if (!dataList.isNullOrEmpty()) {
            items.addAll(dataList)
        }
        // 刷新数据
        notifyDataSetChanged()
    }
}
