/*
 * Shows a dialog telling the user that the current work space differs from the one the PC runtime
 * uses, and offers a switch. The caller supplies the message, the actual space kind and the switch
 * callback. Each instance reports one exposure event and one click event per button press to
 * SpaceTelemetry. All events share one parameter map, so events from the same showing can be
 * linked to each other.
 */
package com.galnetra.work.space

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.galnetra.android.app.R
import unnamed.AppSpaceManager
import unnamed.AppUtils
import unnamed.FontManager
import java.util.UUID

class PcSpaceMismatchDialog(
    context: Context,
    message: String,
    private val actualKind: String,
    onSwitch: () -> Unit,
) : Dialog(context) {

    /**
     * Read once at construction from the app space state's team ID, so it names the space kind
     * current when the dialog was built, not when it is shown.
     */
    private val fromKind = SpaceTelemetry.instance
        .spaceKind(AppSpaceManager.instance.state.value.spaceId.teamId)
    /**
     * The random presentationId is fixed for this instance and appears in both exposure and click
     * events. flowId is also captured only once, here.
     */
    private val trackingParams = mapOf(
        "flowId" to SpaceTelemetry.instance.flowId,
        "presentationId" to UUID.randomUUID().toString(),
        "runtime" to "pc",
    )
    private var trackedExposure = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_work_space_mismatch)
        // A transparent window background lets only the layout's own drawing show. The 0.35 dim
        // shades the screen behind the dialog.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.35f)

        findViewById<TextView>(R.id.space_guide_title).typeface = FontManager.getSemiBoldTypeface()
        findViewById<TextView>(R.id.space_guide_message).text = message

        findViewById<TextView>(R.id.space_guide_cancel).setOnClickListener {
            SpaceTelemetry.instance.track(
                "guide_clk",
                "page_work_space_guide",
                trackingParams + ("action" to "cancel"),
            )
            dismiss()
        }
        findViewById<TextView>(R.id.space_guide_confirm).setOnClickListener {
            SpaceTelemetry.instance.track(
                "guide_clk",
                "page_work_space_guide",
                trackingParams + ("action" to "go_switch"),
            )
            // The dialog is dismissed before onSwitch runs, so the callback starts while the
            // dialog is already closing.
            dismiss()
            onSwitch()
        }
        // Taps outside the dialog no longer close it. A back press can still cancel it, and that
        // tracks no click event.
        setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        // Exposure is reported only once per dialog instance
        if (!trackedExposure) {
            trackedExposure = true
            SpaceTelemetry.instance.track(
                "guide_exp",
                "page_work_space_guide",
                trackingParams + mapOf(
                    "canSwitch" to "true",
                    "fromSpaceKind" to fromKind,
                    "actualSpaceKind" to actualKind,
                ),
            )
        }
        // This runs on every start, so the width follows the current display. Width is the screen
        // minus 48dp, capped at 360dp. For example, at density 3 on a 1080px screen: 1080 − 144 =
        // 936 and the cap is 1080, giving 936px.
        window?.setLayout(
            minOf(
                context.resources.displayMetrics.widthPixels - AppUtils.dpToPx(48).toInt(),
                AppUtils.dpToPx(360).toInt(),
            ),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
}
