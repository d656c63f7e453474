/*
 * Shows each URL in the first FloorSection's pictureList as a full-width vertical image list in a
 * bottom sheet. Tapping an image opens a gallery browser at that position. initContent first
 * builds cacheFileList, one CacheFile per URL in the same order, so an adapter position is also
 * the gallery index. Each bind records its URL on the holder and starts an asynchronous load. On
 * success, the row height is rescaled to the bitmap's aspect ratio at screen width, but only if
 * the holder still carries that URL, because a recycled holder may have been rebound in the
 * meantime.
 */
package com.galnetra.android.product.detail.floor.picture

import android.alibaba.image.base.ImageRouteInterface
import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.image.sdk.pojo.GalleryBrowserParam
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.base.BaseModalBottomSheetFragment
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.alibaba.intl.android.picture.ScrawlerManager
import com.alibaba.intl.android.picture.loader.IImageLoader
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams
import com.alibaba.intl.android.picture.widget.LoadableImageView
import unnamed.DplLogger
import unnamed.FloorSection

/**
 * Picture Modal Fragment
 *
 * 显示产品图片的模态底部弹窗
 *
 * 布局结构：
 * 1. 底部弹窗
 * 2. 图片列表（RecyclerView）
 * 3. 点击图片可放大查看
 */
class PictureModalFragment : BaseModalBottomSheetFragment<FloorSection>() {

    companion object {
        private const val TAG = "PictureModalFragment-log"
    }

    /**
     * Lazy, so floorModel is first read when initContent runs, not when the fragment is
     * constructed.
     */
    private val pictureList: List<String> by lazy { floorModel.pictureList }
    /**
     * Built in URL order and passed whole to the gallery, so its indices must line up with adapter
     * positions.
     */
    private val cacheFileList = ArrayList<CacheFile>()

    /**
     * Takes the first FloorSection among the floor models, or null when none is present.
     */
    override fun getModel(): FloorSection? {
        // 过滤出 FloorSection 模型
        return viewModel.getFloorModels().find { it is FloorSection }  as? FloorSection
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.fragment_picture_modal
    }

    override fun getTitle(): String {
        return floorModel.title
    }

    override fun initContent(view: View) {
        // Must run before any click, since openGallery hands this list to the gallery browser.
        makeCacheFileForGallery()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // 设置 LayoutManager（垂直列表）
        recyclerView.layoutManager = LinearLayoutManager(
            view.context,
            RecyclerView.VERTICAL,
            false
        )

        // 设置 Adapter
        val adapter = PictureAdapter(pictureList)
        recyclerView.adapter = adapter
        // No item animator is set, so changes to item layout happen without item animations.
        recyclerView.itemAnimator = null
    }

    /**
     * 图片列表 Adapter
     *
     * 图片加载完成后按屏幕宽度等比调整 Item 高度
     */
    inner class PictureAdapter(
        private val imageUrls: List<String>?
    ) : RecyclerView.Adapter<PictureAdapter.PictureViewHolder>() {

        /**
         * Read once when the adapter is created; every row height is scaled to this width.
         */
        val screenWidth = ScreenUtils.getScreenWidth()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PictureViewHolder {
            // Each row is a single image view created in code, with full width and a height that
            // is set once its bitmap arrives.
            val imageView = LoadableImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = ScreenUtils.dp2px(4f)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return PictureViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: PictureViewHolder, position: Int) {
            val imageUrl = pictureList[position]
            // Set before the load starts so the callback can tell whether this holder has since
            // been bound to another URL.
            holder.boundUrl = imageUrl

            // An empty URL starts no load and leaves the row as it was.
            if (imageUrl.isEmpty()) return
            ScrawlerManager.requestUrl(imageUrl).into(object : IImageLoader.FetchedListener {
                override fun onSuccess(params: BasicImageLoaderParams?, bitmap: Bitmap?) {
                    if (bitmap != null && holder.boundUrl == imageUrl) {
                        // Multiplying before dividing keeps integer precision: an 800×600 bitmap
                        // on a 1080-px screen gives 600 × 1080 / 800 = 810 px.
                        val newHeight = bitmap.height * screenWidth / bitmap.width
                        holder.itemView.apply {
                            holder.imageView.let {
                                val lp = it.layoutParams;
                                lp.height = newHeight
                                it.layoutParams = lp
                            }
                        }
                        // The bitmap is set only after the height change, and only when the URL
                        // check above passed.
                        holder.imageView.setImageBitmap(bitmap)
                    }
                }

                override fun onFailed(params: BasicImageLoaderParams?, msg: String, t: Throwable) {
                    // A failed load is only logged; the row keeps its current height and content.
                    DplLogger.logVerbose(TAG, "loadImageUrl failed: $imageUrl, errMsg = $msg")
                }
            })
        }

        /**
         * A null list yields zero rows.
         */
        override fun getItemCount(): Int = imageUrls?.size ?: 0

        inner class PictureViewHolder(val imageView: LoadableImageView) :
            RecyclerView.ViewHolder(imageView) {

            // ⚡️ 核心：跟踪当前 ViewHolder 绑定的 URL，用于解决异步加载回调的错乱问题
            var boundUrl: String? = null

            init {
                // The listener is attached once per holder, and the position is read at click
                // time, so recycling does not leave a stale index.
                imageView.setOnClickListener {
                    openGallery()
                }
            }

            private fun openGallery() {
                val param = GalleryBrowserParam.Builder()
                    .position(absoluteAdapterPosition)
                    .showEdit(false)
                    .showIndicator(false)
                    .build()
                ImageRouteInterface.getInstance().startGalleryBrowserExtWithParam(
                    imageView.context, cacheFileList, null, param
                )
            }
        }
    }

    private fun makeCacheFileForGallery() {
        // Clearing first keeps one entry per URL if the content is built again.
        cacheFileList.clear()
        for (i in pictureList.indices) {
            val cacheFile = CacheFile()
            val url = pictureList[i]
            cacheFile.setUri(url)
            cacheFileList.add(cacheFile)
        }
    }
}
