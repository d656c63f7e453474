/*
 * Tells DiffUtil how to compare conversation rows: rows whose basic-model id matches count as the
 * same item, and a row is rebound only when the display models differ by equals.
 */
package com.alibaba.hermes.im.conversationlist.diff

import androidx.recyclerview.widget.DiffUtil
import com.alibaba.hermes.im.conversationlist.model.CLItemDisplayModel

class CLDiffCallback : DiffUtil.ItemCallback<CLItemDisplayModel>() {
    override fun areItemsTheSame(oldItem: CLItemDisplayModel, newItem: CLItemDisplayModel): Boolean {
        return oldItem.basicModel.id == newItem.basicModel.id
    }

    override fun areContentsTheSame(oldItem: CLItemDisplayModel, newItem: CLItemDisplayModel): Boolean {
        return oldItem == newItem
    }
}
