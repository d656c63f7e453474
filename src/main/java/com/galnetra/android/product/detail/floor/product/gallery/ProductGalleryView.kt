/*
 * Shows a product's images and optional video in a horizontal ViewPager2 with a tab indicator on
 * top. refresh turns the model into a flat MediaItem list, passes it to GalleryAdapter and
 * rebuilds the tabs from the same list. When a page is selected, the indicator is updated and the
 * adapter's pauseIfNotVideo is called. A tab click scrolls the pager to that group's first item. A
 * lifecycle observer on the hosting context pauses video on pause and resets the adapter on
 * destroy.
 */
package com.galnetra.android.product.detail.floor.product.gallery

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2

import com.galnetra.android.app.R

import unnamed.FloorContext
import unnamed.ProductDetailModel

class ProductGalleryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    lateinit var floorContext: FloorContext

    //Finds the view_pager_gallery by id.
    private lateinit var mViewPager: ViewPager2

    //Create the Adapter for gallery.
    private lateinit var mAdapter: GalleryAdapter

    //Normalized Data Source
    private var mMediaItems: List<MediaItem> = emptyList()

    //Current page index
    private var mCurrentPosition: Int = 0

    // Top Tab Indicator
    private lateinit var mTabIndicator: MediaTabIndicatorView

    //Model data
    private var mModel: ProductDetailModel? = null

    /**
     * onDestroy resets the adapter and then removes the observer so it does not outlive the owner.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            mAdapter.reset()
            owner.lifecycle.removeObserver(this)
        }

        override fun onPause(owner: LifecycleOwner) {
            mAdapter.pauseVideo()
        }
    }

    /**
     * initView must run first, because the observer uses mAdapter, which initView sets.
     */
    init {
        initView()
        registerLifecycleObserver()
    }


    //Gallery Image , Video 목록 생성.
    private fun buildMediaItems(model: ProductDetailModel): List<MediaItem> {
        // Images are added first and the video last. buildTabInfoList counts on this order when it
        // gives photos start 0 and video start photoCount.
        val result = mutableListOf<MediaItem>()

        // Add images
        model.imageUrls.forEach { imageUrl ->
            result.add(MediaItem.Image(imageUrl))
        }

        // Add video if exists
        if (model.videoUrl.isNotEmpty()) {
            // An empty videoUrl means no video entry is added.
            result.add(
                MediaItem.Video(
                    videoUrl = model.videoUrl,
                    coverUrl = model.videoCoverUrl
                )
            )
        }
        return result
    }

    //Normalized 에 따른 Tab Indicator 설정.
    private fun buildTabInfoList(items: List<MediaItem>): List<MediaTabIndicatorView.TabInfo> {
        val tabs = mutableListOf<MediaTabIndicatorView.TabInfo>()
        val photoCount = items.count { it is MediaItem.Image }
        val videoCount = items.count { it is MediaItem.Video }
        // Each tab's start is the sum of the counts before it. Example: 4 photos gives the video
        // tab start 4.
        var startIdx = 0

        if (photoCount > 0) {
            val title = context.getString(R.string.setting_photos)
            tabs.add(MediaTabIndicatorView.TabInfo(title, photoCount, startIdx))
            startIdx += photoCount
        }
        if (videoCount > 0) {
            val title = context.getString(R.string.product_detail_media_segment_video)
            tabs.add(MediaTabIndicatorView.TabInfo(title, videoCount, startIdx))
        }
        return tabs
    }

    //Normalized Source 에 따른 TabIndicator 설정.
    private fun initTabIndicator() {
        val tabs = buildTabInfoList(mMediaItems)
        mTabIndicator.initTabs(tabs)
    }


    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.view_product_gallery, this)
        mViewPager = findViewById(R.id.view_pager_gallery)
        mViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        mAdapter = GalleryAdapter()
        mViewPager.adapter = mAdapter

        mViewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // Keeps mCurrentPosition, which refresh uses to restore the page after new data
            // arrives.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                mCurrentPosition = position
                mTabIndicator.updateCurrentIndex(position)
                mAdapter.pauseIfNotVideo(position)
            }
        })
        mTabIndicator = findViewById(R.id.media_tab_indicator)
        mTabIndicator.setOnTabClickListener(object : MediaTabIndicatorView.OnTabClickListener {
            override fun onTabClick(flatIndex: Int) {
                mViewPager.setCurrentItem(flatIndex, true)
            }
        })
    }

    private fun registerLifecycleObserver() {
        // Only hosts that are a LifecycleOwner get the pause and reset handling. Any other context
        // skips it.
        val lifecycleOwner = context as? LifecycleOwner ?: return
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * The height is forced to equal the width, so the gallery is always square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.EXACTLY
            )
        )
    }

    companion object {
        private const val TAG = "ProductGalleryView-log"
    }

    /**
     * A model whose items equal the current list (data class equality) leaves the pager, tabs and
     * position untouched.
     */
    fun refresh(model: ProductDetailModel) {
        mModel = model
        val newMediaItems = buildMediaItems(model)
        if (mMediaItems != newMediaItems) {
            // On the first load the list is empty, so the old position counts as 0.
            val oldPosition = if (mMediaItems.isNotEmpty()) mCurrentPosition else 0
            mMediaItems = newMediaItems
            mAdapter.setData(mMediaItems)
            initTabIndicator()
            // Only a nonzero position that still fits the new list is restored. Example: on page 5
            // with a new list of 3 items, nothing is set.
            if (oldPosition > 0 && oldPosition < mMediaItems.size) {
                mViewPager.setCurrentItem(oldPosition, false)
            }
            // Syncs the tab labels with whatever page the pager ended on.
            mTabIndicator.updateCurrentIndex(mViewPager.currentItem)
        }
    }
}
