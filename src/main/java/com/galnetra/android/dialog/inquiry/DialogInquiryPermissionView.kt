/*
 * Shows two data-source rows, lets the user tick the ones not yet authorized, and runs their
 * authorization one after another. The shared state is three pairs of flags: authorized, checked,
 * and shown, one of each per source. Most setters change a flag and then call the same refresh
 * helpers, updateCheckboxVisibility, updateCancelButtonState and updateAuthorizeButtonEnabled, so
 * the widgets are recomputed from the flags. A tap on the authorize area calls
 * startAuthorizationFlow, which marks the second source authorized in a posted step and opens
 * GmailAuthActivity for the first. Results are posted back to the UI thread. The cancel button's
 * text and target switch to skip-and-send only after setDataSourceState has set both configured
 * flags true.
 */
package com.galnetra.android.dialog.inquiry

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import unnamed.AccioDPLToast

/**
 * 数据源授权弹窗组件
 * 支持 Gmail 和 Alibaba 两个数据源的授权管理
 *
 * 核心功能：
 * 1. 展示数据源授权选项（Gmail/Alibaba）
 * 2. 管理各数据源的授权状态
 * 3. 支持局部授权流程
 * 4. 提供取消和全部授权功能
 */
class DialogInquiryPermissionView private constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    initShowGmailAuthBlock: Boolean,
    initShowAlibabaAuthBlock: Boolean,
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {
    
    // UI 组件
    private val tvTitle: TextView
    private val ivClose: ImageView
    private val llGmailAuthBlock: LinearLayout
    private val llAlibabaAuthBlock: LinearLayout
    private val checkboxGmail: ImageView
    private val checkboxAlibaba: ImageView
    private val tvPermissionLink: TextView
    private val btnCancel: TextView
    /**
     * One FrameLayout holds two children, btnAuthorizeNormal and btnAuthorizeLoading.
     * setAuthorizeButtonLoading shows exactly one of them at a time, and clicks are registered on
     * the outer frame.
     */
    private val btnAuthorize: FrameLayout
    private val btnAuthorizeNormal: TextView
    private val btnAuthorizeLoading: LinearLayout
    private val btnLoadingIcon: ImageView
    /**
     * The status containers stay hidden until a source is marked authorized. The Gmail container
     * is also shown by showGmailAuthorizationFailed, which reuses the same image and text for the
     * failure state.
     */
    private val alibabaStatusContainer: LinearLayout
    private val gmailStatusContainer: LinearLayout
    private val alibabaStatusImg: ImageView
    private val alibabaStatusText: TextView
    private val gmailStatusImg: ImageView
    private val gmailStatusText: TextView
    
    // 事件监听器
    private var onCancelClickListener: (() -> Unit)? = null
    /**
     * onClick calls this instead of onCancelClickListener whenever isPartiallyAuthorized() is true
     * at the moment of the click.
     */
    private var onSkipAndSendClickListener: (() -> Unit)? = null
    private var onAuthorizeClickListener: (() -> Unit)? = null
    private var onCloseClickListener: (() -> Unit)? = null
    private var onPermissionLinkClickListener: (() -> Unit)? = null
    private var onAuthorizationCompleteListener: (() -> Unit)? = null
    /**
     * It is invoked only when startAuthorizationFlow finds no Activity. A failed Gmail
     * authorization does not reach it and shows the failure row instead.
     */
    private var onAuthorizationErrorListener: ((errorCode: String, errorMessage: String) -> Unit)? = null
    
    // 宿主 Activity 引用（用于启动授权 Activity）
    private var hostActivity: Activity? = null
    /**
     * These defaults (false and true) make isPartiallyAuthorized return false until
     * setDataSourceState is called, so the cancel button reads as plain cancel at first.
     */
    private var hasGlobalDataSource: Boolean = false
    private var hasAlibabaDataSource: Boolean = true
    
    // 授权状态
    private var isGmailAuthorized: Boolean = false
    private var isAlibabaAuthorized: Boolean = false
    /**
     * isLoading mirrors the last argument to setAuthorizeButtonLoading and is only read back by
     * isAuthorizeButtonLoading. Clicks are blocked through isClickable instead.
     */
    private var isLoading: Boolean = false
    
    // 授权流程进行中标志（防止重复触发）
    private var isAuthorizationInProgress: Boolean = false
    
    // 复选框选中状态（未授权时）
    private var isGmailChecked: Boolean = true   // Gmail 复选框选中状态
    /**
     * The checked flags count only while their source is unauthorized. Each is forced to false
     * when its source becomes authorized, so hasAnyItemToAuthorize stops counting it.
     */
    private var isAlibabaChecked: Boolean = true // Alibaba 复选框选中状态
    
    // 加载动画
    private var loadingRotateAnimation: RotateAnimation? = null
    
    // 是否显示 Gmail 授权块
    private var showGmailAuthBlock: Boolean = initShowGmailAuthBlock
    
    // 是否显示 Alibaba 授权块
    private var showAlibabaAuthBlock: Boolean = initShowAlibabaAuthBlock
    
    // 外部设置的权限链接文案（为空时使用资源文案）
    private var permissionLinkText: String? = null
    
    /**
     * 构造函数：支持控制两个数据源的显示/隐藏（默认都显示）
     */
    @JvmOverloads
    constructor(
        context: Context,
        showGmailAuthBlock: Boolean = true,
        showAlibabaAuthBlock: Boolean = true,
    ) : this(context, null, 0, showGmailAuthBlock, showAlibabaAuthBlock)
    
    /**
     * 构造函数：从布局文件创建，两个数据源都显示
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, true, true)
    
    /**
     * Property initializers and init blocks run in textual order. The flags above are therefore
     * already set when initViews reads them, and moving them below this block would leave them at
     * false.
     */
    init {
        View.inflate(context, R.layout.accio_layout_dialog_inquiry_permission_view, this)
        
        // 初始化 UI 组件
        tvTitle = findViewById(R.id.inquiry_dialog_tv_title)
        ivClose = findViewById(R.id.inquiry_dialog_iv_close)
        llGmailAuthBlock = findViewById(R.id.inquiry_dialog_ll_gmail_auth_block)
        llAlibabaAuthBlock = findViewById(R.id.inquiry_dialog_ll_alibaba_auth_block)
        checkboxGmail = findViewById(R.id.inquiry_dialog_checkbox_gmail)
        checkboxAlibaba = findViewById(R.id.inquiry_dialog_checkbox_alibaba)
        tvPermissionLink = findViewById(R.id.inquiry_dialog_tv_permission_link)
        btnCancel = findViewById(R.id.inquiry_dialog_btn_cancel)
        btnAuthorize = findViewById(R.id.inquiry_dialog_btn_authorize)
        btnAuthorizeNormal = findViewById(R.id.inquiry_dialog_btn_authorize_normal)
        btnAuthorizeLoading = findViewById(R.id.inquiry_dialog_btn_authorize_loading)
        btnLoadingIcon = findViewById(R.id.inquiry_dialog_btn_loading_icon)
        alibabaStatusContainer = findViewById(R.id.inquiry_dialog_alibaba_status_container)
        gmailStatusContainer = findViewById(R.id.inquiry_dialog_gmail_status_container)
        alibabaStatusImg = findViewById(R.id.inquiry_dialog_alibaba_status_img)
        alibabaStatusText = findViewById(R.id.inquiry_dialog_alibaba_status_text)
        gmailStatusImg = findViewById(R.id.inquiry_dialog_gmail_status_img)
        gmailStatusText = findViewById(R.id.inquiry_dialog_gmail_status_text)
        
        // initViews only sets state and needs no listeners. The click listeners are attached last,
        // after every view reference is assigned.
        initViews()
        setupClickListeners()
    }
    
    /**
     * 初始化 UI 组件（设置文本、样式等）
     */
    private fun initViews() {
        // 根据构造函数参数设置 Gmail 授权块的显示状态
        llGmailAuthBlock.visibility = if (showGmailAuthBlock) VISIBLE else GONE
        
        // 根据构造函数参数设置 Alibaba 授权块的显示状态
        llAlibabaAuthBlock.visibility = if (showAlibabaAuthBlock) VISIBLE else GONE
        
        // 更新复选框可见性（未授权时显示）
        updateCheckboxVisibility()
        
        // 设置复选框初始选中状态（默认都选中）
        updateCheckboxState(checkboxGmail, isGmailChecked)
        // The checked look is carried by ImageView.isSelected, not by a CheckBox widget.
        updateCheckboxState(checkboxAlibaba, isAlibabaChecked)
        
        // 设置权限链接文案（支持 Spannable 富文本）
        setupPermissionLinkSpan()
        
        // 初始状态下授权按钮可用（默认两项数据源都选中）
        // 取消按钮文案将在配置数据源后统一更新
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // Every clickable child uses this view as its listener. onClick then dispatches on
        // view.id, so each id registered here needs a branch there.
        ivClose.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnAuthorize.setOnClickListener(this)
        checkboxGmail.setOnClickListener(this)
        checkboxAlibaba.setOnClickListener(this)
        // 点击整个授权块也可以切换选中状态
        llGmailAuthBlock.setOnClickListener(this)
        llAlibabaAuthBlock.setOnClickListener(this)
    }
    
    /**
     * 设置权限链接的 Spannable 文本
     * 使用占位符 {0} 和 {1} 来标识链接文本位置
     */
    private fun setupPermissionLinkSpan() {
        // Text set through setPermissionLinkText replaces the resource string. Either one may
        // contain the placeholders {0} for terms and {1} for privacy, in any order.
        val originalText = permissionLinkText ?: context.getString(R.string.accio_inquiry_permission_link_text)
        val termsOfUseText = context.getString(R.string.accio_inquiry_permission_terms_of_use)
        val privacyPolicyText = context.getString(R.string.accio_inquiry_permission_privacy_policy)
        
        // 使用占位符替换标识链接文本位置
        val termsPlaceholder = "{0}"
        val privacyPlaceholder = "{1}"
        // The indices are taken in the text before any replacement, so the code below shifts them
        // to match the expanded text.
        val termsIndex = originalText.indexOf(termsPlaceholder)
        val privacyIndex = originalText.indexOf(privacyPlaceholder)
        
        // 替换占位符为实际文本，构建完整文本
        var processedText = originalText
        // String.replace swaps every occurrence, but only the first occurrence found by indexOf
        // receives a span.
        processedText = processedText.replace(termsPlaceholder, termsOfUseText)
        processedText = processedText.replace(privacyPlaceholder, privacyPolicyText)
        
        // 创建可点击的 SpannableString
        val spannableString = SpannableString(processedText)
        
        // 找到 Terms of Use 的位置并设置 URL
        if (termsIndex >= 0) {
            // If {1} comes first, replacing it moves {0} by the privacy text length minus 3. For
            // example, with "A {1} B {0}", the text "Privacy" and the text "Terms", termsIndex is
            // 8 and the span starts at 8 + (7 - 3) = 12, where "Terms" begins in "A Privacy B
            // Terms".
            val termsStart = if (privacyIndex >= 0 && privacyIndex < termsIndex) {
                termsIndex + (privacyPolicyText.length - privacyPlaceholder.length)
            } else {
                termsIndex
            }
            val termsEnd = termsStart + termsOfUseText.length
            // The span covers exactly the inserted terms text in the processed string, and the
            // flag keeps it from growing onto text typed next to it.
            spannableString.setSpan(
                createClickableSpan("https://terms.example/terms/common_product_agreement/20251210053103843/20251210053103843.html?lng=en"),
                termsStart,
                termsEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        // 找到 Privacy Policy 的位置并设置 URL
        if (privacyIndex >= 0) {
            // This mirrors the terms case. When {0} precedes {1}, the privacy start moves by the
            // terms text length minus the 3 characters of "{0}".
            val privacyStart = if (termsIndex >= 0 && termsIndex < privacyIndex) {
                // 如果 Terms 在 Privacy 之前，需要调整位置
                privacyIndex + (termsOfUseText.length - termsPlaceholder.length)
            } else {
                privacyIndex
            }
            val privacyEnd = privacyStart + privacyPolicyText.length
            spannableString.setSpan(
                createClickableSpan("https://terms.example/terms/privacy_policy_full/20260128160936548/20260128160936548.html?lng=en"),
                privacyStart,
                privacyEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        tvPermissionLink.text = spannableString
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        tvPermissionLink.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background the TextView would otherwise draw over a
        // link while it is pressed.
        tvPermissionLink.setHighlightColor(ContextCompat.getColor(context, android.R.color.transparent))
    }
    
    /**
     * 创建可点击的 Span
     */
    private fun createClickableSpan(url: String): ClickableSpan {
        // Each span opens its own URL through openUrl. onPermissionLinkClickListener is not called
        // from here.
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                openUrl(url)
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link color comes from a resource and underline is forced on after the
                // default paint setup has been applied.
                ds.color = ContextCompat.getColor(context, R.color.accio_functional_notice)
                ds.isUnderlineText = true
            }
        }
    }
    
    /**
     * 打开 URL
     */
    private fun openUrl(url: String) {
        // Any exception from building or starting the view intent is caught and ignored, so a tap
        // that cannot be handled does nothing visible.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }
    
    // ==================== 公共接口方法 ====================
    
    /**
     * 设置 Gmail 授权状态
     * 
     * @param authorized true 表示已授权，false 表示未授权
     */
    fun setGmailAuthorized(authorized: Boolean) {
        // The flag is stored before the helpers run, because updateCheckboxVisibility,
        // updateCancelButtonState and updateAuthorizeButtonEnabled all read it.
        isGmailAuthorized = authorized
        
        if (authorized) {
            // 显示授权成功状态
            gmailStatusContainer.visibility = VISIBLE
            
            // 隐藏复选框（已授权时不再显示）
            checkboxGmail.visibility = GONE
            
            // 设置状态图标和文本
            gmailStatusImg.setImageResource(R.drawable.accio_ic_inquiry_dialog_item_succ)
            gmailStatusImg.visibility = VISIBLE
            gmailStatusText.text = context.getString(R.string.accio_inquiry_item_success)
            gmailStatusText.setTextColor(
                ContextCompat.getColor(context, R.color.inquiry_dialog_item_succ)
            )
            gmailStatusText.visibility = VISIBLE
            
            // Gmail 已授权后，取消选中状态
            isGmailChecked = false
            
            // Alibaba 未授权且显示时，激活其复选框
            if (!isAlibabaAuthorized && showAlibabaAuthBlock) {
                // It sets the other unauthorized, shown checkbox to activated. Nothing in this
                // class sets isActivated back to false.
                checkboxAlibaba.isActivated = true
            }
        } else {
            // 隐藏授权状态容器
            gmailStatusContainer.visibility = GONE
            // 更新复选框可见性
            updateCheckboxVisibility()
        }
        
        // 更新复选框可见性（在设置 Gmail 状态后立即更新）
        updateCheckboxVisibility()
        
        // 取消按钮文案在授权状态变化后刷新
        updateCancelButtonState()
        
        // 授权状态变化后立即更新授权按钮可用状态
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 设置 Alibaba 授权状态
     * 
     * @param authorized true 表示已授权，false 表示未授权
     */
    fun setAlibabaAuthorized(authorized: Boolean) {
        // This follows the same steps as setGmailAuthorized, except that no status image or text
        // is set here. Only the container's visibility changes.
        this.isAlibabaAuthorized = authorized
        
        if (authorized) {
            // 显示授权成功状态
            alibabaStatusContainer.visibility = VISIBLE
            
            // 隐藏复选框（已授权时不再显示）
            checkboxAlibaba.visibility = GONE
            
            // Alibaba 已授权后，取消选中状态
            isAlibabaChecked = false
            
            // Gmail 未授权且显示时，激活其复选框
            if (!isGmailAuthorized && showGmailAuthBlock) {
                // It marks the first source's checkbox as activated when that source is still open
                // and shown.
                checkboxGmail.isActivated = true
            }
        } else {
            // 隐藏授权状态容器
            alibabaStatusContainer.visibility = GONE
            // 更新复选框可见性
            updateCheckboxVisibility()
        }
        
        // 更新复选框可见性（在设置 Alibaba 状态后立即更新）
        updateCheckboxVisibility()
        
        // 取消按钮文案在授权状态变化后刷新
        updateCancelButtonState()
        
        // 授权状态变化后立即更新授权按钮可用状态
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 设置授权按钮的 Loading 状态
     * 
     * @param loading true 表示加载中，false 表示正常状态
     */
    fun setAuthorizeButtonLoading(loading: Boolean) {
        // Turning loading on hides the normal label and the cancel button, stops clicks on the
        // whole frame and starts the spinner. Turning it off reverses each of these steps.
        isLoading = loading
        if (loading) {
            btnAuthorizeNormal.visibility = View.GONE
            btnAuthorizeLoading.visibility = View.VISIBLE
            // 加载状态下禁用整个按钮
            btnAuthorize.isClickable = false
            // Focus is turned off together with clicks, so keyboard activation cannot trigger the
            // button while it is loading.
            btnAuthorize.isFocusable = false
            // 隐藏取消按钮
            btnCancel.visibility = View.GONE
            // 启动加载动画
            startLoadingAnimation()
        } else {
            btnAuthorizeNormal.visibility = View.VISIBLE
            btnAuthorizeLoading.visibility = View.GONE
            // 恢复按钮可点击状态
            btnAuthorize.isClickable = true
            btnAuthorize.isFocusable = true
            // 显示取消按钮
            btnCancel.visibility = View.VISIBLE
            // 停止加载动画
            stopLoadingAnimation()
        }
    }
    
    /**
     * 设置标题文本
     * 
     * @param title 标题文本
     */
    fun setTitle(title: String) {
        // Only the text changes. getTitleTextView gives callers direct access to the same TextView
        // for styling.
        tvTitle.text = title
    }
    
    /**
     * 设置权限链接文本（支持 Spannable 富文本）
     * 
     * @param text 链接文本内容
     */
    fun setPermissionLinkText(text: String) {
        // The span text is rebuilt at once, and a text without placeholders is shown with no
        // links.
        permissionLinkText = text
        // 重新设置链接点击处理
        setupPermissionLinkSpan()
    }
    
    /**
     * 设置取消按钮点击监听器
     * 
     * @param listener 点击监听器回调
     */
    fun setOnCancelClickListener(listener: () -> Unit) {
        // Each listener setter keeps only the latest listener, replacing any earlier one.
        onCancelClickListener = listener
    }

    /**
     * 设置部分授权状态下取消按钮（跳过并发送）的点击监听器
     */
    fun setOnSkipAndSendClickListener(listener: () -> Unit) {
        onSkipAndSendClickListener = listener
    }
    
    /**
     * 设置授权按钮点击监听器
     * 
     * @param listener 点击监听器回调
     */
    fun setOnAuthorizeClickListener(listener: () -> Unit) {
        onAuthorizeClickListener = listener
    }
    
    /**
     * 设置关闭按钮点击监听器
     * 
     * @param listener 点击监听器回调
     */
    fun setOnCloseClickListener(listener: () -> Unit) {
        onCloseClickListener = listener
    }
    
    /**
     * 设置权限链接点击监听器
     * 注意：链接点击已经在 setupPermissionLinkSpan 中自动处理
     * 如果需要额外处理，可以在 ClickableSpan 中调用此监听器
     * 
     * @param listener 点击监听器回调
     */
    fun setOnPermissionLinkClickListener(listener: () -> Unit) {
        onPermissionLinkClickListener = listener
    }
    
    /**
     * 启动授权流程
     * 
     * 根据当前授权状态，决定先授权 Gmail 还是先授权 Alibaba：
     * - 都没有授权：先拉 Alibaba，再拉 Gmail
     * - 只有 Alibaba 授权了：拉 Gmail
     * - 只有 Gmail 授权了：拉 Alibaba（授权完不需要拉 Gmail）
     * 
     * 注意：Activity 优先使用 setHostActivity 设置的引用，否则从当前 View 的 context 获取
     */
    private fun startAuthorizationFlow() {
        // 防止重复触发：如果已有授权流程在进行中，直接返回
        if (isAuthorizationInProgress) {
            // While a flow is running, further taps on authorize return here. Any exit from the
            // flow must clear isAuthorizationInProgress.
            return
        }
        
        // 获取当前显示的 Activity（用于启动授权 Activity）
        val currentActivity = getHostActivity() ?: run {
            // The in-progress flag is not set on this path, so a later tap can try again once an
            // Activity is available.
            onAuthorizationErrorListener?.invoke("NO_ACTIVITY", "No activity available for authorization")
            return
        }
        
        // 标记授权流程开始
        isAuthorizationInProgress = true
        
        // The branch depends only on the two authorized flags. Checkbox and block-visibility state
        // were already checked in onClick through hasAnyItemToAuthorize.
        if (!isAlibabaAuthorized && !isGmailAuthorized) {
            // 都没有授权：先拉 Alibaba，再拉 Gmail
            startAlibabaAuthorization(currentActivity, continueWithGmail = true)
        } else if (isAlibabaAuthorized && !isGmailAuthorized) {
            // 只有 Alibaba 授权了：拉 Gmail
            startGmailAuthorization(currentActivity)
        } else if (!isAlibabaAuthorized && isGmailAuthorized) {
            // 只有 Gmail 授权了：拉 Alibaba（授权完不需要拉 Gmail）
            startAlibabaAuthorization(currentActivity, continueWithGmail = false)
        } else {
            // 都授权了：重置标志，通知外部
            isAuthorizationInProgress = false
            // When both sources are already authorized, the complete listener runs synchronously,
            // before onAuthorizeClickListener in onClick.
            onAuthorizationCompleteListener?.invoke()
        }
    }
    
    /**
     * 启动 Alibaba 授权
     * 
     * 在主线程将 Alibaba 标记为已授权，需要时继续拉起 Gmail 授权
     */
    private fun startAlibabaAuthorization(activity: Activity, continueWithGmail: Boolean) {
        // post defers the work to the view's message queue, so setAlibabaAuthorized(true) and
        // anything after it run only after the current click handler has returned.
        post {
            setAlibabaAuthorized(true)
            
            // 如果两个都没有授权，授权完 Alibaba 后拉 Gmail
            if (continueWithGmail && !isGmailAuthorized) {
                // isGmailAuthorized is read again when the posted step runs, so an authorization
                // made in the meantime skips the Gmail step.
                startGmailAuthorization(activity)
            } else {
                // 都授权完成或只需要授权 Alibaba，重置标志并通知外部
                isAuthorizationInProgress = false
                onAuthorizationCompleteListener?.invoke()
            }
        }
    }
    
    /**
     * 启动 Gmail 授权
     */
    private fun startGmailAuthorization(activity: Activity) {
        // The result arrives through the callback passed to GmailAuthActivity.start, and the
        // callback's work is posted back onto this view's queue.
        GmailAuthActivity.start(activity) { success, code, message ->
            // 在主线程处理回调
            post {
                // The success path does not call setAuthorizeButtonLoading(false), so whoever
                // started the loading state is responsible for ending it.
                if (success) {
                    setGmailAuthorized(true)
                    // 授权成功，重置标志并通知外部
                    isAuthorizationInProgress = false
                    onAuthorizationCompleteListener?.invoke()
                } else {
                    // 授权失败：恢复授权按钮状态，显示失败提示
                    isAuthorizationInProgress = false
                    // On failure the button is restored and the cancel button reappears, so the
                    // user can retry or leave.
                    setAuthorizeButtonLoading(false)
                    // isGmailAuthorized stays false here, so the checkbox logic still treats the
                    // Gmail source as pending.
                    showGmailAuthorizationFailed()
                }
            }
        }
    }
    
    /**
     * 显示 Gmail 授权失败状态
     */
    private fun showGmailAuthorizationFailed() {
        // 显示授权失败状态容器
        gmailStatusContainer.visibility = VISIBLE
        
        // 设置失败状态图标和文本
        gmailStatusImg.setImageResource(R.drawable.accio_ic_inquiry_dialog_title_warning)
        // The same status views used for success are repointed to a warning icon and the error
        // color. A later setGmailAuthorized(true) overwrites them again.
        gmailStatusImg.visibility = VISIBLE
        gmailStatusText.text = context.getString(R.string.accio_inquiry_item_fail)
        gmailStatusText.setTextColor(
            ContextCompat.getColor(context, R.color.accio_functional_error)
        )
        gmailStatusText.visibility = VISIBLE
    }
    
    /**
     * 设置授权完成回调
     * 
     * @param listener 授权完成回调（无参数）
     */
    fun setOnAuthorizationCompleteListener(listener: () -> Unit) {
        // It fires once both steps a flow needed have succeeded, or at once when nothing is left
        // to authorize.
        onAuthorizationCompleteListener = listener
    }
    
    /**
     * 设置授权错误回调
     * 
     * @param listener 授权错误回调（errorCode, errorMessage）
     */
    fun setOnAuthorizationErrorListener(listener: (errorCode: String, errorMessage: String) -> Unit) {
        onAuthorizationErrorListener = listener
    }
    
    /**
     * 设置数据源本地配置状态
     *
     * @param hasGlobal 是否配置了全局数据源（Gmail）
     * @param hasAlibaba 是否配置了 Alibaba 数据源
     */
    fun setDataSourceState(hasGlobal: Boolean, hasAlibaba: Boolean) {
        // Both flags must be true for isPartiallyAuthorized to return true. The cancel text is
        // refreshed here, but the checkboxes and the authorize button are not.
        hasGlobalDataSource = hasGlobal
        hasAlibabaDataSource = hasAlibaba
        
        // 取消按钮文案在数据源配置后立即刷新
        updateCancelButtonState()
    }

    // ==================== 私有辅助方法 ====================
    
    /**
     * 切换 Alibaba 复选框选中状态
     */
    private fun toggleAlibabaCheckbox() {
        // Toggling also refreshes the authorize background, because it depends on the checked
        // flags.
        isAlibabaChecked = !isAlibabaChecked
        updateCheckboxState(checkboxAlibaba, isAlibabaChecked)
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 切换 Gmail 复选框选中状态
     */
    private fun toggleGmailCheckbox() {
        isGmailChecked = !isGmailChecked
        updateCheckboxState(checkboxGmail, isGmailChecked)
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 更新复选框选中状态
     * 
     * @param checkbox 复选框视图
     * @param checked 是否选中
     */
    private fun updateCheckboxState(checkbox: ImageView, checked: Boolean) {
        // The checked flag and the selected state are kept together. Any new code path that
        // changes a checked flag should also call this method.
        checkbox.isSelected = checked
    }
    
    /**
     * 更新复选框可见性
     * 
     * 显示逻辑：
     * 1. 块不显示或该数据源已授权时，复选框不显示
     * 2. 只有一个数据源已授权时，另一数据源的块显示且未授权则显示复选框
     * 3. 其他情况下，只有两个块都显示且都未授权时才显示复选框
     */
    private fun updateCheckboxVisibility() {
        // 判断块是否显示且未授权
        val gmailBlockVisible = showGmailAuthBlock && !isGmailAuthorized
        // A block counts as open only when it is shown and its source is unauthorized.
        val alibabaBlockVisible = showAlibabaAuthBlock && !isAlibabaAuthorized
        
        // 判断是否只有一个数据源已授权
        val onlyOneAuthorized = (isGmailAuthorized && !isAlibabaAuthorized) ||
                (!isGmailAuthorized && isAlibabaAuthorized)
        // Suppose the first source is authorized and the second is shown and unauthorized. The
        // first checkbox is then hidden and the second is shown.
        if (onlyOneAuthorized) {
            checkboxGmail.visibility = if (gmailBlockVisible) VISIBLE else GONE
            checkboxAlibaba.visibility = if (alibabaBlockVisible) VISIBLE else GONE
            return
        }
        
        // 只有两个块都显示且都未授权时才显示复选框
        val bothBlocksVisible = gmailBlockVisible && alibabaBlockVisible
        // When neither source is authorized and only one block is shown, bothBlocksVisible is
        // false, so no checkbox appears. When both are authorized, both checkboxes are hidden.
        checkboxGmail.visibility = if (gmailBlockVisible && bothBlocksVisible) VISIBLE else GONE
        checkboxAlibaba.visibility = if (alibabaBlockVisible && bothBlocksVisible) VISIBLE else GONE
    }
    
    /**
     * 计算授权按钮是否可用
     *
     * 规则：
     * - ✅ 两个数据源都未授权：至少选中一个
     * - ✅ 只有一个数据源未授权：该数据源必须选中
     * - ✅ 只有一个数据源授权：未授权的数据源必须选中
     */
    fun hasAnyItemToAuthorize(): Boolean {
        // Gmail 需要被授权：块可见、未授权、且复选框被选中
        val gmailNeedsAuth = showGmailAuthBlock && !isGmailAuthorized && isGmailChecked
        // Alibaba 需要被授权：块可见、未授权、且复选框被选中
        val alibabaNeedsAuth = showAlibabaAuthBlock && !isAlibabaAuthorized && isAlibabaChecked

        // After the first source is authorized, its checked flag becomes false. The result then
        // depends only on the second source being shown, unauthorized and checked.
        return gmailNeedsAuth || alibabaNeedsAuth
    }
    
    /**
     * 更新授权按钮可用状态
     */
    private fun updateAuthorizeButtonEnabled() {
        // Only the background changes. The button stays clickable, and onClick runs the same check
        // again, showing a toast when nothing is selected.
        val hasAny = hasAnyItemToAuthorize()
        btnAuthorizeNormal.setBackgroundResource(
            if (hasAny) R.drawable.accio_bg_inquiry_authorize_button
            else R.drawable.accio_bg_inquiry_authorize_button_loading
        )
    }
    
    /**
     * 根据当前授权状态刷新取消按钮文案
     * 
     * 逻辑：
     * - 处于部分授权状态（isPartiallyAuthorized()）时，显示跳过并发送
     * - 其他情况显示 "Cancel"
     */
    private fun updateCancelButtonState() {
        // This is recomputed from the current flags each time, and onClick uses the same
        // predicate, so the label and the action agree.
        val shouldShowSendWithoutAuth = isPartiallyAuthorized()
        btnCancel.text = if (shouldShowSendWithoutAuth) {
            context.getString(R.string.accio_inquiry_dialog_skip_and_send)
        } else {
            context.getString(R.string.accio_ai_tool_bar_cancel)
        }
    }
    
    /**
     * 判断是否存在“局部授权待完成”的状态
     * 
     * 场景：全局 + ali 均已配置，且至少一个已授权、至少一个未授权
     */
    fun isPartiallyAuthorized(): Boolean {
        val bothConfigured = hasGlobalDataSource && hasAlibabaDataSource
        // It returns false when either configured flag is false, whatever the authorized flags
        // are.
        if (!bothConfigured) {
            return false
        }
        
        // A hidden block counts neither as authorized nor as pending.
        val gmailAuthorized = showGmailAuthBlock && isGmailAuthorized
        val alibabaAuthorized = showAlibabaAuthBlock && isAlibabaAuthorized
        val anyAuthorized = gmailAuthorized || alibabaAuthorized
        val anyPendingAuthorization = (showGmailAuthBlock && !isGmailAuthorized) ||
            (showAlibabaAuthBlock && !isAlibabaAuthorized)
        
        // With both sources configured and shown, first authorized and second not, the result is
        // true. With both authorized, pending is false, so the result is false.
        return anyAuthorized && anyPendingAuthorization
    }
    
    /**
     * 启动加载动画（绕中心无限旋转）
     */
    private fun startLoadingAnimation() {
        // A new animation object is created on each start. The icon spins from 0 to 360 degrees
        // around its own center.
        loadingRotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            // Each turn takes 1000 ms and restarts forever at a constant speed until
            // stopLoadingAnimation clears it.
            duration = 1000
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
            interpolator = LinearInterpolator()
        }
        btnLoadingIcon.startAnimation(loadingRotateAnimation)
    }
    
    /**
     * 停止加载动画
     */
    private fun stopLoadingAnimation() {
        // clearAnimation stops the spin on the icon, and the field is cleared so the next start
        // builds a fresh animation.
        btnLoadingIcon.clearAnimation()
        loadingRotateAnimation = null
    }
    
    /**
     * 设置 Gmail 复选框选中状态
     */
    fun setGmailChecked(checked: Boolean) {
        // Unlike a tap, this method applies even when the source is already authorized, although
        // an authorized source is ignored by hasAnyItemToAuthorize anyway.
        isGmailChecked = checked
        updateCheckboxState(checkboxGmail, checked)
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 设置 Alibaba 复选框选中状态
     */
    fun setAlibabaChecked(checked: Boolean) {
        isAlibabaChecked = checked
        updateCheckboxState(checkboxAlibaba, checked)
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 获取 Gmail 授权块的显示状态
     * @return true 表示显示，false 表示隐藏
     */
    fun getShowGmailAuthBlock(): Boolean {
        return showGmailAuthBlock
    }
    
    /**
     * 设置 Gmail 授权块的显示状态
     * @param value true 表示显示，false 表示隐藏
     */
    fun setShowGmailAuthBlock(value: Boolean) {
        // Checkbox visibility, the button background and the cancel text are refreshed here.
        showGmailAuthBlock = value
        // Changing visibility alters which blocks count as open and as pending, so all three
        // refresh helpers run afterwards.
        llGmailAuthBlock.visibility = if (value) VISIBLE else GONE
        updateCheckboxVisibility()
        updateCancelButtonState()
        updateAuthorizeButtonEnabled()
    }
    
    /**
     * 获取 Alibaba 授权块的显示状态
     * @return true 表示显示，false 表示隐藏
     */
    fun getShowAlibabaAuthBlock(): Boolean {
        return showAlibabaAuthBlock
    }
    
    /**
     * 设置 Alibaba 授权块的显示状态
     * @param value true 表示显示，false 表示隐藏
     */
    fun setShowAlibabaAuthBlock(value: Boolean) {
        // Checkbox visibility, the button background and the cancel text are refreshed here.
        showAlibabaAuthBlock = value
        // This mirrors setShowGmailAuthBlock for the second block, with the same three refreshes.
        llAlibabaAuthBlock.visibility = if (value) VISIBLE else GONE
        updateCheckboxVisibility()
        updateCancelButtonState()
        updateAuthorizeButtonEnabled()
    }
    
    // ==================== 外部接口方法 ====================
    
    /**
     * 获取标题 TextView
     */
    fun getTitleTextView(): TextView {
        // These getters hand out the live child views, so changes made by callers apply directly
        // to the dialog.
        return tvTitle
    }
    
    /**
     * 获取取消按钮 TextView
     */
    fun getCancelButton(): TextView {
        return btnCancel
    }
    
    /**
     * 获取授权按钮 FrameLayout
     */
    fun getAuthorizeButton(): FrameLayout {
        return btnAuthorize
    }
    
    /**
     * 是否存在显示中且未授权的数据源（不考虑复选框选中状态）
     */
    fun hasItemsToAuthorize(): Boolean {
        // 判断哪些数据源显示且未授权
        val gmailBlockVisible = showGmailAuthBlock && !isGmailAuthorized
        // Unlike hasAnyItemToAuthorize, this ignores the checked flags. For example, an open block
        // whose box is unticked still counts here.
        val alibabaBlockVisible = showAlibabaAuthBlock && !isAlibabaAuthorized
        
        return gmailBlockVisible || alibabaBlockVisible
    }
    
    /**
     * 获取授权按钮是否处于 Loading 状态
     */
    fun isAuthorizeButtonLoading(): Boolean {
        return isLoading
    }
    
    /**
     * 获取 Gmail 授权状态
     */
    fun isGmailAuthorized(): Boolean {
        return isGmailAuthorized
    }
    
    /**
     * 获取 Alibaba 授权状态
     */
    fun isAlibabaAuthorized(): Boolean {
        return isAlibabaAuthorized
    }
    
    /**
     * 获取 Gmail 复选框选中状态
     */
    fun isGmailChecked(): Boolean {
        return isGmailChecked
    }
    
    /**
     * 获取 Alibaba 复选框选中状态
     */
    fun isAlibabaChecked(): Boolean {
        return isAlibabaChecked
    }
    
    /**
     * 获取 Activity（用于授权流程）
     * 如果没有通过 setHostActivity 设置，则从 Context 中获取
     */
    fun getHostActivity(): Activity? {
        // The explicit reference wins. Otherwise the view's context is used, and a context that is
        // not an Activity itself yields null.
        return hostActivity ?: run {
            // 尝试从 Context 中获取 Activity
            context as? Activity
        }
    }
    
    /**
     * 设置宿主 Activity（用于启动授权 Activity）
     * 如果不设置，将从 Context 中自动获取
     */
    fun setHostActivity(activity: Activity) {
        // Only the latest Activity is kept. It is read on each authorize tap through
        // getHostActivity.
        hostActivity = activity
    }
    
    // ==================== 事件处理 ====================
    
    override fun onClick(view: View) {
        // Dispatch is by id, so the checkbox and its surrounding block share one branch and toggle
        // the same flag.
        when (view.id) {
            R.id.inquiry_dialog_iv_close -> {
                // 关闭按钮点击
                onCloseClickListener?.invoke()
            }
            R.id.inquiry_dialog_btn_cancel -> {
                // Partial authorization is checked at click time, so the action matches the text
                // set by updateCancelButtonState.
                if (isPartiallyAuthorized()) {
                    // 部分授权：跳过并发送
                    onSkipAndSendClickListener?.invoke()
                } else {
                    // 其他情况：取消
                    onCancelClickListener?.invoke()
                }
            }
            // The flow starts first, and then the external callback fires. Because the flow's
            // steps are posted, the callback runs before any status changes appear.
            R.id.inquiry_dialog_btn_authorize -> {
                // 按钮可用状态 = hasAnyItemToAuthorize()
                if (!hasAnyItemToAuthorize()) {
                    // 按钮不可用时，显示提示
                    showNoSelectionToast()
                } else {
                    // 执行授权流程
                    startAuthorizationFlow()
                    // 同时触发外部回调（用于通知外部授权流程开始）
                    onAuthorizeClickListener?.invoke()
                }
            }
            // Taps on an authorized source are ignored, so its hidden checkbox cannot be re-ticked
            // through its block.
            R.id.inquiry_dialog_checkbox_gmail,
            R.id.inquiry_dialog_ll_gmail_auth_block -> {
                // Gmail 复选框或块点击
                if (!isGmailAuthorized) {
                    toggleGmailCheckbox()
                }
            }
            R.id.inquiry_dialog_checkbox_alibaba,
            R.id.inquiry_dialog_ll_alibaba_auth_block -> {
                // Alibaba 复选框或块点击
                if (!isAlibabaAuthorized) {
                    // This follows the same rule as the Gmail branch, applied to the second
                    // source's checkbox and block.
                    toggleAlibabaCheckbox()
                }
            }
        }
    }
    
    /**
     * 显示未选择数据源的提示
     */
    private fun showNoSelectionToast() {
        val message = context.getString(R.string.accio_authorize_select_one)
        // The toast uses the view's context and shows the resource string asking the user to
        // select at least one source.
        AccioDPLToast.showText(context, message)
    }
    
    companion object {
        private const val TAG = "DialogInquiryPermission"
        
        // Spannable 占位符
        private const val PLACEHOLDER_TERMS = "{0}"
        private const val PLACEHOLDER_PRIVACY = "{1}"
        
        // URL 地址（硬编码）
        private const val URL_TERMS_OF_USE = "https://terms.example/terms/common_product_agreement/20251210053103843/20251210053103843.html?lng=en"
        private const val URL_PRIVACY_POLICY = "https://terms.example/terms/privacy_policy_full/20260128160936548/20260128160936548.html?lng=en"
    }
}
