package android.alibaba.member.subscription.ui

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import java.util.UUID
import unnamed.SubscriptionTracker

/**
 * The paywall's "redeem a coupon code" dialog: the user types a code and taps redeem; the listener
 * gets the code with this dialog's trace id. It stays open, with redeem disabled, until the host
 * reports success (closes) or failure (shows the message, if any, and lets the user try again).
 */
class CouponCodeDialog(private val activity: Activity) : Dialog(activity) {
    private val traceId = UUID.randomUUID().toString()
    private var listener: ((String, String) -> Unit)? = null
    private val input = EditText(activity).apply { id = R.id.etCouponCode; setHint(R.string.coupon_code_hint) }
    private val error = TextView(activity).apply { id = R.id.tvCouponError; visibility = View.GONE }
    private val redeem = Button(activity).apply { id = R.id.btnRedeemCoupon; setText(R.string.coupon_code_redeem) }

    init {
        setTitle(R.string.coupon_code_title)
        val pad = SubscriptionUIHelper.dpToPx(activity, 16)
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(input)
            addView(error)
            addView(redeem)
        })
        redeem.setOnClickListener {
            val code = input.text.toString().trim()
            if (code.isEmpty()) return@setOnClickListener
            error.visibility = View.GONE
            redeem.isEnabled = false
            listener?.invoke(code, traceId)
        }
    }

    fun setOnCouponCodeListener(listener: (couponCode: String, traceId: String) -> Unit) {
        this.listener = listener
    }

    fun showDialog() {
        if (activity.isFinishing) return
        show()
        SubscriptionTracker.trackCouponDialogExp(traceId)
    }

    fun onRedeemSuccess() {
        if (isShowing) dismiss()
    }

    fun onRedeemFailure(message: String?) {
        redeem.isEnabled = true
        if (!message.isNullOrEmpty()) {
            error.text = message
            error.visibility = View.VISIBLE
        }
    }
}
