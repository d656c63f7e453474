/*
 * Shows a scrolling list of sourcing products or suppliers, either to page through results carried
 * by a payload token (view more) or to search for items like a given product (find similar). The
 * companion builders pack arguments into intent extras, and onCreate reads them back: it sets up
 * bars and insets, creates the view model and sets its link type, wires the toolbar, list, channel
 * tabs and observers, and only then calls initFromIntent to start loading. State from the view
 * model flows to the tabs and adapter through LiveData. An inquiry tap is sent as a local
 * broadcast and closes the screen.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list

import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelTabsView
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.intl.android.material.bar.ImmersionBar
import unnamed.AccioTracker
import unnamed.ConversationStateStore
import unnamed.ProductCardData
import unnamed.SourcingListAdapter
import unnamed.SourcingPreferencesModel
import unnamed.ThemeUtils
import unnamed.toJson

class SourcingListActivity : ParentBaseActivity() {

    /**
     * Assigned in onCreate; onDestroy checks isInitialized before touching it.
     */
    private lateinit var viewModel: SourcingListViewModel
    private lateinit var adapter: SourcingListAdapter
    private lateinit var channelTabs: SourcingChannelTabsView

    companion object {
        /**
         * Intent extra keys shared by the builders below and the readers in this class; a key
         * changed on one side alone makes the reader fall back to its default.
         */
        const val EXTRA_MODE = "mode"
        const val MODE_VIEW_MORE = "view_more"
        const val MODE_FIND_SIMILAR = "find_similar"
        const val EXTRA_SCENARIO = "scenario"
        const val EXTRA_PRODUCT_ID = "productId"
        const val EXTRA_QUERY = "query"
        const val EXTRA_DATA_SOURCE = "dataSource"
        const val EXTRA_REFERENCE_IMAGE = "referenceImage"
        const val EXTRA_LINK_TYPE = "linkType"
        const val EXTRA_PAYLOAD_TOKEN = "payloadToken"
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_CURRENCY = "currency"
        const val EXTRA_DELIVER_TO = "deliverTo"
        const val EXTRA_TIME_ZONE = "timeZone"

        /**
         * Local broadcast sent when an inquiry button is tapped. EXTRA_INQUIRY_TYPE holds
         * "product" or "supplier", and EXTRA_INQUIRY_DATA holds the item serialized to a JSON
         * string.
         */
        const val ACTION_SOURCING_INQUIRY = "com.galnetra.work.ACTION_SOURCING_INQUIRY"
        const val EXTRA_INQUIRY_TYPE = "inquiry_type"
        const val EXTRA_INQUIRY_DATA = "inquiry_data"

        /**
         * Only builds the intent; the caller starts it. Any scenario other than "supplier" is
         * stored as "product", so "factory" becomes "product". No query extra is set, so the
         * toolbar falls back to a string resource until queryTitle posts one.
         */
        fun buildViewMoreIntent(
            context: Context,
            scenario: String,
            payloadToken: String,
            linkType: RcLinkType = RcLinkType.PC
        ): Intent {
            return Intent(context, SourcingListActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_VIEW_MORE)
                putExtra(EXTRA_SCENARIO, if(scenario == "supplier") "supplier" else "product")
                putExtra(EXTRA_PAYLOAD_TOKEN, payloadToken)
                putExtra(EXTRA_LINK_TYPE, linkTypeToString(linkType))
            }
        }

        /**
         * Falls back to PC when the store has no link type for the conversation.
         */
        fun linkTypeForConversation(conversationId: String): RcLinkType {
            return ConversationStateStore.getLinkType(conversationId) ?: RcLinkType.PC
        }

        private fun parseLinkType(value: String?): RcLinkType {
            // Matching ignores case, so "VPS" and "Cloud" both give VPS. A null, unknown or "pc"
            // value gives PC. Both strings written by linkTypeToString read back as the same type.
            return when (value?.lowercase()) {
                "vps", "cloud" -> RcLinkType.VPS
                else -> RcLinkType.PC
            }
        }

        private fun linkTypeToString(linkType: RcLinkType): String {
            // This when is an expression with no else, so it must cover every RcLinkType value,
            // and a new value will not compile until it is mapped here.
            return when (linkType) {
                RcLinkType.VPS -> "vps"
                RcLinkType.PC -> "pc"
            }
        }

        /**
         * Starts the screen directly. No scenario extra is set, so the adapter and tab tracking
         * treat it as a product list. The product title becomes the toolbar title when it is
         * non-empty.
         */
        fun startFindSimilar(
            context: Context,
            product: ProductCardData,
            requestId: String,
            conversationId: String,
            linkType: RcLinkType = RcLinkType.PC,
            preferences: SourcingPreferencesModel = SourcingPreferencesModel()
        ) {
            val intent = Intent(context, SourcingListActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_FIND_SIMILAR)
                putExtra(EXTRA_PRODUCT_ID, product.productId)
                putExtra(EXTRA_QUERY, product.title)
                putExtra(EXTRA_DATA_SOURCE, product.dataSource)
                putExtra(EXTRA_REFERENCE_IMAGE, product.referenceImage)
                putExtra(EXTRA_LINK_TYPE, linkTypeToString(linkType))
                putExtra(EXTRA_REQUEST_ID, requestId)
                putExtra(EXTRA_CONVERSATION_ID, conversationId)
                putExtra(EXTRA_CURRENCY, preferences.currency)
                putExtra(EXTRA_DELIVER_TO, preferences.deliverTo)
                putExtra(EXTRA_TIME_ZONE, preferences.timeZone)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_sourcing_list)
        setupSystemBars()
        applySystemBarInsets()

        viewModel = ViewModelProvider(this).get(SourcingListViewModel::class.java)
        // Set before initFromIntent runs, so the first load uses it. A missing extra gives PC.
        viewModel.linkType = parseLinkType(intent.getStringExtra(EXTRA_LINK_TYPE))

        setupToolbar()
        setupRecyclerView()
        initChannelTabs()
        observeViewModel()
        initFromIntent()
    }

    override fun onDestroy() {
        // Guards against destruction before onCreate reached the view model assignment.
        // isFinishing is false when the activity is only being recreated, for example on rotation,
        // and true after finish().
        if (::viewModel.isInitialized) {
            viewModel.releaseIfFinishing(isFinishing)
        }
        super.onDestroy()
    }

    private fun setupSystemBars() {
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(R.color.accio_surface_1)
            .statusBarDarkFont(!ThemeUtils.isDarkTheme())
            .navigationBarColor(android.R.color.transparent)
            .navigationBarDarkIcon(!ThemeUtils.isDarkTheme())
            .init()
    }

    private fun applySystemBarInsets() {
        val root = findViewById<View>(R.id.sourcing_list_root)!!
        // The layout's own padding is read once, so each inset dispatch adds to the original and
        // does not stack. With paddingTop 8 and a 24 status bar, top is 32 on every pass, not 56
        // on the second.
        val initialTop = root.paddingTop
        val initialBottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val statusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBar = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(
                top = initialTop + statusBar.top,
                bottom = initialBottom + navigationBar.bottom,
            )
            // Returned unconsumed so child views still receive the insets.
            windowInsets
        }
    }

    private fun setupToolbar() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)!!
        // A non-empty query always wins. Otherwise find-similar mode picks its own title before
        // the supplier check; with no mode and no scenario, the generic list title is used.
        val query = intent.getStringExtra(EXTRA_QUERY) ?: ""
        if (query.isNotEmpty()) {
            tvTitle.text = query
        } else {
            val mode = intent.getStringExtra(EXTRA_MODE)
            val scenario = intent.getStringExtra(EXTRA_SCENARIO) ?: "product"
            tvTitle.setText(
                when {
                    mode == MODE_FIND_SIMILAR -> R.string.work_sourcing_find_similar_title
                    scenario == "supplier" -> R.string.work_sourcing_suppliers_title
                    else -> R.string.work_sourcing_list_title
                }
            )
        }

        findViewById<View>(R.id.btn_back)!!.setOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        val rvList = findViewById<RecyclerView>(R.id.rv_list)!!
        val scenario = intent.getStringExtra(EXTRA_SCENARIO) ?: "product"
        // A missing scenario extra gives "product", the same default used by setupToolbar.
        adapter = SourcingListAdapter(scenario)

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter

        // Each inquiry callback broadcasts the item and then closes the list, so the receiver
        // handles the inquiry after this screen is gone.
        adapter.onSendInquiryClick = { product ->
            val intent = Intent(ACTION_SOURCING_INQUIRY).apply {
                putExtra(EXTRA_INQUIRY_TYPE, "product")
                putExtra(EXTRA_INQUIRY_DATA, product.toJson().toString())
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            finish()
        }

        adapter.onSupplierInquiryClick = { supplier ->
            val intent = Intent(ACTION_SOURCING_INQUIRY).apply {
                putExtra(EXTRA_INQUIRY_TYPE, "supplier")
                putExtra(EXTRA_INQUIRY_DATA, supplier.toJson().toString())
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            finish()
        }

        // Load the next page when scrolling down near the end of the list
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Ignores upward scrolls and zero-delta layout passes.
                if (dy <= 0) {
                    return
                }
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // Loads when the last visible position is within the final three items. With 20
                // items, position 17 meets 17 >= 17 and triggers a load. This check can fire on
                // every downward scroll event near the end.
                if (lastVisibleItem >= totalItemCount - 3) {
                    viewModel.loadNextPage()
                }
            }
        })
    }

    private fun initChannelTabs() {
        channelTabs = findViewById(R.id.tab_recycler)!!
        channelTabs.onChannelSelected = { key ->
            val previousKey = viewModel.uiState.value?.selectedChannelKey
            if (key != previousKey) {
                val recyclerView = findViewById<RecyclerView>(R.id.rv_list)!!
                // The list is stopped before switching channels, then moved to the top, so a
                // running fling does not carry the new channel's list away from position 0.
                recyclerView.stopScroll()
                viewModel.selectChannel(key)
                (recyclerView.layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(0, 0)
            }
            AccioTracker.trackProductTabClick(
                isProduct = intent.getStringExtra(EXTRA_SCENARIO) != "supplier",
                channelId = key,
                previousChannelId = previousKey ?: "",
                requestId = viewModel.requestId,
                conversationId = viewModel.conversationId
            )
        }
    }

    private fun observeViewModel() {
        viewModel.uiState.observe(this, Observer { ui ->
            channelTabs.bind(ui.channels, ui.selectedChannelKey)
            adapter.updateState(ui)
        })

        viewModel.loadFailed.observe(this, Observer { failed ->
            if (failed && !isFinishing) {
                finish()
            }
        })

        viewModel.queryTitle.observe(this, Observer { query ->
            if (query.isNullOrEmpty()) {
                return@Observer
            }
            findViewById<TextView>(R.id.tv_title)!!.text = query
        })
    }

    private fun initFromIntent() {
        // With no mode extra, the screen acts as view more.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_VIEW_MORE
        if (mode == MODE_FIND_SIMILAR) {
            // Missing ids and the query become empty strings, but dataSource and referenceImage
            // stay null when absent.
            val productId = intent.getStringExtra(EXTRA_PRODUCT_ID) ?: ""
            val query = intent.getStringExtra(EXTRA_QUERY) ?: ""
            val dataSource = intent.getStringExtra(EXTRA_DATA_SOURCE)
            val referenceImage = intent.getStringExtra(EXTRA_REFERENCE_IMAGE)
            val requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: ""
            val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: ""
            viewModel.startFindSimilar(
                productId = productId,
                query = query,
                dataSource = dataSource,
                referenceImage = referenceImage,
                requestId = requestId,
                conversationId = conversationId,
                preferences = SourcingPreferencesModel(
                    currency = intent.getStringExtra(EXTRA_CURRENCY),
                    deliverTo = intent.getStringExtra(EXTRA_DELIVER_TO),
                    timeZone = intent.getStringExtra(EXTRA_TIME_ZONE)
                )
            )
        } else {
            val payloadToken = intent.getStringExtra(EXTRA_PAYLOAD_TOKEN) ?: ""
            // Reads the list from the shared payload store. A missing token is passed as an empty
            // string.
            viewModel.restoreFromPayload(SourcingListPayloadStore.instance, payloadToken)
        }
    }
}
