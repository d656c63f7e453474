package com.galnetra.android.product.detail.base

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.galnetra.android.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.FloorKeyItem
import unnamed.FloorViewModel

abstract class BaseModalBottomSheetFragment<T : FloorKeyItem> : BottomSheetDialogFragment() {

    // --- State and View Properties ---

    lateinit var floorModel: T // 泛型数据模型
    lateinit var viewModel: FloorViewModel

    private lateinit var contentContainer: FrameLayout
    private lateinit var closeButton: ImageView
    lateinit var titleTextView: TextView

    // --- Abstract/Open Properties for Customization ---

    /**
     * 抽象属性：由子类提供标题内容
     */
    abstract fun getTitle(): String

    /**
     * 抽象属性：由子类提供数据模型
     */
    abstract fun getModel(): T?
    abstract fun initContent(view: View)

    /**
     * 抽象属性：由子类提供要嵌入到底部抽屉中的具体内容布局
     */
    @LayoutRes
    abstract fun getContentLayoutRes(): Int

    /**
     * 控制 BottomSheet 的高度百分比。默认 90%。
     */
    open val heightPercentage: Float = 0.9f

    /**
     * 控制底部抽屉是否允许拖拽。
     */
    open val isDraggable: Boolean = true

    /**
     * 控制底部抽屉是否可以隐藏（即是否允许用户向下滑动关闭）。
     */
    open val isHideable: Boolean = true

    /**
     * 控制在打开时是否跳过 COLLAPSED 状态。默认为 false。
     */
    open val skipCollapsed: Boolean = false

    // --- Dialog Initialization and Style ---

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // 对话框显示时配置 BottomSheet 的高度和行为
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // Without the Material sheet container none of the sizing or behaviour below is
            // applied, and the default sheet is shown.
            val bottomSheet = bottomSheetDialog.findViewById<View>(
                R.id.design_bottom_sheet
            ) ?: return@setOnShowListener

            // Calculate the target height in pixels
            val screenHeight = resources.displayMetrics.heightPixels
            // A 2400px-tall screen at 0.9 gives a 2160px sheet.
            val targetHeight = (screenHeight * heightPercentage).toInt()

            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)

            // 1. Set the initial height that the sheet snaps to on open
            bottomSheetBehavior.peekHeight = targetHeight

            // 2. Start in the collapsed (peek) state
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

            // 3. Other settings
            bottomSheetBehavior.isHideable = isHideable
            bottomSheetBehavior.skipCollapsed = skipCollapsed
            bottomSheetBehavior.isDraggable = isDraggable

            // 4. Set the container height (must be explicit for fixed height)
            val layoutParams = bottomSheet.layoutParams
            // An explicit height keeps the sheet at targetHeight whatever its content measures.
            layoutParams.height = targetHeight // Set explicit height
            bottomSheet.layoutParams = layoutParams

            // 5. Set background drawable
            bottomSheet.background = ContextCompat.getDrawable(requireContext(), R.drawable.bottom_sheet_background)
        }
        return dialog
    }

    // 使用自定义 BottomSheet 对话框样式
    override fun getTheme(): Int = R.style.CustomBottomSheetDialog

    // --- Lifecycle Methods ---

    // Obtain the shared ViewModel from the host in onCreateView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host must be a ViewModelStoreOwner or this cast throws; using the activity as owner
        // shares its FloorViewModel instead of creating one per sheet.
        val activity = context as ViewModelStoreOwner
        viewModel = ViewModelProvider(activity).get(FloorViewModel::class.java)

        val view = inflater.inflate(R.layout.layout_base_modal_bottom_sheet, container, false)
        contentContainer = view.findViewById(R.id.modal_content_container)
        closeButton = view.findViewById(R.id.iv_close)
        titleTextView = view.findViewById(R.id.tv_modal_title)

        // 设置关闭按钮监听器
        closeButton.setOnClickListener { dismiss() }

        // 加载子类提供的具体内容
        val childContentView = inflater.inflate(getContentLayoutRes(), contentContainer, false)
        contentContainer.addView(childContentView)

        return view
    }

    // Final window styling
    override fun onStart() {
        super.onStart()
        // 强制宽度占满
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A transparent window background leaves only the sheet's own drawable visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ensure model is available and view is set up
        getModel()?.let {
            floorModel = it
            // The title is read only after a model exists, so subclasses may derive it from
            // floorModel.
            titleTextView.text = getTitle()
            initContent(view)
        } ?: dismiss() // 模型为空时直接关闭
    }
}
