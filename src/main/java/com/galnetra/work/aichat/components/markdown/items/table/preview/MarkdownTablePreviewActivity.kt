package com.galnetra.work.aichat.components.markdown.items.table.preview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.table.MdTableItem
import com.galnetra.work.aichat.components.markdown.items.table.MdTableLayout

/**
 * Full-screen view of one markdown table, scrollable both ways. The table item is handed over in
 * memory, since it is not parcelable; an activity recreated without it closes.
 */
class MarkdownTablePreviewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val item = pendingItem
        if (item == null) {
            finish()
            return
        }
        title = getString(R.string.work_markdown_table_title)
        val table = MdTableLayout(this).apply { bindData(item) }
        val horizontal = HorizontalScrollView(this).apply {
            addView(table, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val vertical = ScrollView(this).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.accio_surface_2))
            addView(horizontal)
        }
        setContentView(vertical)
    }

    companion object {
        private var pendingItem: MdTableItem? = null

        fun launch(context: Context, item: MdTableItem) {
            pendingItem = item
            val intent = Intent(context, MarkdownTablePreviewActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
