/*
 * Hosts the product detail page, which is a single RecyclerView of floors plus a bottom action
 * bar. In onCreate, a presenter is built from the launching intent before anything else, then its
 * start call is made, and it reports back through showLoading, hideLoading and showData. A
 * ViewHolderManager maps each floor model class to the creator that renders it, and the adapter
 * uses that manager. showData also stores the floors and context in an activity-scoped
 * FloorViewModel so other components can read them. On API 35 and above, system bar insets are
 * applied as padding by hand; below that, ImmersionBar fits the system windows.
 */
package com.galnetra.android.product.detail

import android.alibaba.support.analytics.PageTrackInfo
import android.app.Activity
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.dx.BaseDXActivity
import com.galnetra.android.product.detail.contract.ProductDetailContract
import com.galnetra.android.product.detail.view.DetailBottomActionView
import com.alibaba.intl.android.material.bar.ImmersionBar
import unnamed.DXTemplateModel
import unnamed.FloorKeyItem
import unnamed.FloorViewModel
import unnamed.PictureAdapter
import unnamed.ProductDetailAdapter
import unnamed.ProductDetailModel
import unnamed.ProductDetailPresenter
import unnamed.ProductInfoHolderFactory
import unnamed.ProductRouteInterceptor
import unnamed.ReviewFloorAdapter
import unnamed.CertificationViewHolderCreator
import unnamed.CertifiedFloorItem
import unnamed.FloorSection
import unnamed.KeyAttributeAdapter
import unnamed.KeyAttributesItemModel
import unnamed.ReviewFloor
import unnamed.SupplierFloorCreator
import unnamed.SupplierFloorModel
import unnamed.TemplateBundle
import unnamed.ThemeUtils
import unnamed.ViewHolderManager
import java.util.UUID

/**
 * The route is registered for the productDetail scheme host, with ProductRouteInterceptor listed
 * in the before array.
 */
@RouteScheme(before = [ProductRouteInterceptor::class], scheme_host = ["productDetail"])
class ProductDetailActivity : BaseDXActivity(), ProductDetailContract.View {
    private val TAG = "ProductDetailActivity-log"

    private lateinit var presenter: ProductDetailPresenter

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var bottomActionView: DetailBottomActionView
    private lateinit var viewHolderManager: ViewHolderManager
    private lateinit var detailAdapter: ProductDetailAdapter
    private lateinit var rootView: ViewGroup
    private lateinit var btnBack: View

    // 懒加载 ViewModel
    private val viewModel: FloorViewModel by lazy {
        // The provider is scoped to this activity, so a fragment that asks for FloorViewModel with
        // this activity as the owner gets the same instance; lazy means it is created on first use
        // in showData.
        ViewModelProvider(this).get(FloorViewModel::class.java)
    }

    override fun getLayoutRes(): Int = R.layout.activity_product_detail

    override fun getDXBizType(): String = "productDetail"

    override fun getDXTemplateModelList(): List<DXTemplateModel> {
        // No DX templates are supplied, so the DX base has an empty template list for this page.
        return emptyList()
    }

    override fun onDXNotificationListener(result: TemplateBundle) {
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun close() {
        finish()
    }

    override fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    override fun getPageInfo(): PageTrackInfo {
        return PageTrackInfo("Page_detail").apply {
            // A new random UUID is made on every call, so pageTrackId and pageId match each other
            // but differ between calls; initView reads pageInfo once and hands that one instance
            // to the adapter.
            val spm = UUID.randomUUID().toString()
            pageTrackId = spm
            pageId = spm
        }
    }

    /**
     * Reads presenter.productDetailContext, so initPresenter must have run first, which is why
     * onCreate calls it before super.onCreate.
     */
    override fun initView() {
        rootView = findViewById(R.id.root_view)

        // 设置返回按钮
        btnBack = findViewById<View>(R.id.btn_back)
        btnBack.setOnClickListener {
            finish()
        }

        // 初始化 ViewHolderManager（在 Adapter 之前）
        setupViewHolderManager()

        // 初始化 RecyclerView
        recyclerView = findViewById(R.id.product_detail_recycler_view)
        // The ViewHolderManager must already exist here because the adapter constructor below
        // takes it.
        recyclerView.layoutManager = LinearLayoutManager(this)

        // 创建 Adapter
        detailAdapter = ProductDetailAdapter(this, presenter.productDetailContext, viewHolderManager, pageInfo)
        recyclerView.adapter = detailAdapter
        // With no item animator, setData swaps floors without change animations.
        recyclerView.itemAnimator = null

        progressBar = findViewById(R.id.progress_bar)
        bottomActionView = findViewById(R.id.bottom_action_bar)

        // 监听聊天按钮点击
        bottomActionView.setOnChatNowClickListener {
            presenter.handleChatNowClick()
        }
        // 监听访问网站按钮点击
        bottomActionView.setOnVisitSiteClickListener {
            presenter.handleVisitSiteClick()
        }

        // 设置底部栏可见性
        bottomActionView.setVisibilityByDataSource(presenter.productDetailContext.dataSource)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate so the presenter and its parsed intent data exist for
        // any view setup the base class triggers.
        initPresenter()
        super.onCreate(savedInstanceState)

        // 设置边到边（Edge-to-Edge）模式
        compactEdgeToEdge()
        // Removes every fragment the FragmentManager restored from saved state, so the page always
        // starts with none attached; commitAllowingStateLoss lets the removal go through even if
        // state was already saved.
        clearChildFragments()

        // Starts loading; results arrive later through showData and the loading callbacks.
        presenter.start()

        // 设置沉浸式状态栏
        renderImmersionState()
    }

    private fun clearChildFragments() {

        // 移除 FragmentManager 中已存在的所有 Fragment
        val fragments = supportFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            val transaction = supportFragmentManager.beginTransaction()
            fragments.forEach { fragment ->
                // 移除这个 Fragment
                transaction.remove(fragment)
            }
            transaction.commitAllowingStateLoss()
        }
    }

    private fun compactEdgeToEdge() {
        val contentView = findViewById<View>(android.R.id.content)
        // Only on API 35 and above does the content view get a surface background and manual inset
        // padding; renderImmersionState covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            contentView.setBackgroundColor(getColor(R.color.accio_surface_1))
            ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, insets ->
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())

                // Uses the larger of the navigation bar and keyboard insets, e.g. nav 48px and IME
                // 800px gives 800px, so an open keyboard lifts the content instead of covering it.
                val bottomPadding = maxOf(navInsets.bottom, imeInsets.bottom)
                contentView.setPadding(0, systemBarInsets.top, 0, bottomPadding)
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released after the base class has finished its own teardown.
        presenter.destroy()
    }

    private fun initPresenter() {
        presenter = ProductDetailPresenter(this)
        presenter.parseIntent(intent)
    }

    /**
     * 设置 ViewHolderManager 和注册所有 Creator
     */
    private fun setupViewHolderManager() {

        val productDetailContext = presenter.productDetailContext
        // The DX engine from the base activity is the context every registered creator works with.
        val rootContext = mDXEngine
        // 创建 ViewHolderManager
        viewHolderManager = ViewHolderManager(rootContext)

        // 注册 Creator
        viewHolderManager.registerCreator(ProductDetailModel::class.java, ProductInfoHolderFactory(productDetailContext))
        viewHolderManager.registerCreator(SupplierFloorModel::class.java, SupplierFloorCreator(productDetailContext))
        viewHolderManager.registerCreator(KeyAttributesItemModel::class.java, KeyAttributeAdapter(productDetailContext))
        // FloorSection items are rendered by PictureAdapter; each model class maps to exactly one
        // creator.
        viewHolderManager.registerCreator(FloorSection::class.java, PictureAdapter(productDetailContext))
        viewHolderManager.registerCreator(CertifiedFloorItem::class.java, CertificationViewHolderCreator(productDetailContext))
        viewHolderManager.registerCreator(ReviewFloor::class.java, ReviewFloorAdapter(productDetailContext))
    }

    private fun renderImmersionState() {
        val barInterface = ImmersionBar.with(this)
        // This is the inverse of the compactEdgeToEdge check, so only one of the two inset
        // approaches is active on any device.
        val shouldFitsSystemWindows = Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
        barInterface.fitsSystemWindows(shouldFitsSystemWindows)
            .statusBarColor(R.color.transparent)
            .statusBarDarkFont(!ThemeUtils.isDarkMode())
        barInterface.init()
    }


    override fun showData(items: List<FloorKeyItem>) {
        // The floors and context are put in the shared ViewModel before the adapter is filled, so
        // they are already available to ViewModel readers when the list shows.
        viewModel.setFloorModels(items)
        viewModel.setFloorContext(presenter.productDetailContext)
        progressBar.visibility = View.GONE
        detailAdapter.setData(items)
        bottomActionView.visibility = View.VISIBLE
    }
}
