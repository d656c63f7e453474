/*
 * Shows a popup menu with image, file and skill actions, launches the system content picker for
 * the two file actions, and turns the returned content URI into an Attachment backed by a copy in
 * the app cache. Control runs from showMenu to a menu row, then pick, then startActivityForResult
 * on the fragment or the activity. The host must route the result into onActivityResult, which
 * copies the stream and calls Callback.onAttachmentSelected. The public constructors set exactly
 * one of fragment and activity, and lookups try the fragment first. The popup field holds at most
 * one open menu, and each new menu and each pick dismisses the previous one.
 */
package com.galnetra.work.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.galnetra.android.app.R
import java.io.File

/**
 * The attach menu of the compose bar (image, file, skill). A picked image or file is copied into
 * the app cache, so the uploader can read it as a local file, and handed to the callback.
 * The host forwards its activity results to [onActivityResult].
 */
class ComposeAttachController private constructor(
    private val fragment: Fragment?,
    private val activity: Activity?,
    private val callback: Callback,
) {
    /**
     * With a fragment host the picker result is delivered to the fragment, so the fragment's
     * onActivityResult must forward it here.
     */
    constructor(fragment: Fragment, callback: Callback) : this(fragment, null, callback)

    constructor(activity: Activity, callback: Callback) : this(null, activity, callback)

    interface Callback {
        fun onAttachmentSelected(attachment: Attachment)

        fun onSkillClick()
    }

    /** A picked file, already copied to [localPath]. */
    data class Attachment(
        val type: ComposeAttachmentItem.Type,
        val name: String,
        val mimeType: String?,
        val localPath: String,
        val size: Long,
    ) {
        fun toComposeAttachmentItem(): ComposeAttachmentItem =
            ComposeAttachmentItem(type = type, name = name, mimeType = mimeType, localPath = localPath, size = size)
    }

    /**
     * The only menu this controller may have open; it is cleared on every dismiss so toggleMenu
     * can tell open from closed.
     */
    private var popup: PopupWindow? = null

    /**
     * Null once the fragment is detached and there is no activity; the public methods then return
     * without doing anything.
     */
    private val context: Context?
        get() = fragment?.context ?: activity

    /**
     * Rebuilds the menu on each call. The popup anchors to the given view, else the fragment's
     * root view, else the activity's decor view; with no context or no such view nothing is shown.
     */
    fun showMenu(anchor: View? = null) {
        dismissPopup()
        val context = context ?: return
        val target = anchor ?: fragment?.view ?: activity?.window?.decorView ?: return
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        rows.addView(menuItem(context, R.string.work_attach_image) { pick("image/*", REQUEST_IMAGE) })
        rows.addView(menuItem(context, R.string.work_attach_file) { pick("*/*", REQUEST_FILE) })
        rows.addView(menuItem(context, R.string.work_attach_skill) { callback.onSkillClick() })
        popup = PopupWindow(rows, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            isOutsideTouchable = true
            // A view that is not attached to a window has no token to show against, so the popup
            // is then created but never shown, and toggleMenu sees isShowing as false.
            if (target.isAttachedToWindow) showAtLocation(target, Gravity.BOTTOM or Gravity.START, 0, target.height)
        }
    }

    fun showAttachPicker(anchor: View) = showMenu(anchor)

    fun toggleMenu(anchor: View) {
        if (popup?.isShowing == true) dismissPopup() else showMenu(anchor)
    }

    fun dismissPopup() {
        popup?.dismiss()
        popup = null
    }

    /** True when the result was this controller's pick (handled, even if cancelled). */
    /**
     * Picks go through the system document picker, which needs no runtime permission, so no
     * permission result is this controller's: always false.
     */
    fun handlePermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean = false

    /**
     * Returns false only for request codes that are not this controller's. A cancelled pick or a
     * result without a URI is still handled and returns true with no callback. For example,
     * REQUEST_IMAGE with RESULT_OK and a content URI copies the stream and calls
     * onAttachmentSelected with Type.IMAGE, while a failed copy ends in a toast only.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_IMAGE && requestCode != REQUEST_FILE) return false
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) return true
        val type = if (requestCode == REQUEST_IMAGE) ComposeAttachmentItem.Type.IMAGE else ComposeAttachmentItem.Type.FILE
        copyToCache(uri, type)?.let(callback::onAttachmentSelected)
        return true
    }

    private fun pick(mimeType: String, requestCode: Int) {
        dismissPopup()
        // CATEGORY_OPENABLE limits the picker to URIs that can be opened as a stream, which
        // copyToCache relies on.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE)
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity?.startActivityForResult(intent, requestCode)
    }

    /**
     * Resolves a display name, copies the stream into cacheDir/compose_attachments, and returns an
     * Attachment whose size is the copied byte count. The name falls back to the URI's last path
     * segment, then to "attachment", when the provider gives no DISPLAY_NAME.
     */
    private fun copyToCache(uri: Uri, type: ComposeAttachmentItem.Type): Attachment? {
        val context = context ?: return null
        val resolver = context.contentResolver
        var name = uri.lastPathSegment ?: "attachment"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it }
        }
        val dir = File(context.cacheDir, "compose_attachments").apply { mkdirs() }
        // The millisecond prefix keeps two picks with the same name from overwriting each other.
        // Replacing '/' stops a name from reaching into a subdirectory: a/b.pdf is stored as
        // <millis>_a_b.pdf.
        val file = File(dir, "${System.currentTimeMillis()}_${name.replace('/', '_')}")
        // copyTo returns the number of bytes written. A null stream makes the whole result null
        // and returns null without a toast. An exception deletes the partial file, shows its
        // message, and also returns null.
        val copied = runCatching {
            resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        }.onFailure {
            file.delete()
            Toast.makeText(context, it.localizedMessage ?: it.toString(), Toast.LENGTH_SHORT).show()
        }.getOrNull() ?: return null
        // The MIME type comes from the resolver and may be null.
        return Attachment(type, name, resolver.getType(uri), file.absolutePath, copied)
    }

    /**
     * Each row closes the popup before running its action, so the menu is gone before the picker
     * or the skill screen opens.
     */
    private fun menuItem(context: Context, label: Int, onClick: () -> Unit): TextView =
        TextView(context).apply {
            setText(label)
            setOnClickListener {
                dismissPopup()
                onClick()
            }
        }

    private companion object {
        /**
         * These codes are shared by pick and onActivityResult. They fit in the lower 16 bits,
         * which fragments require of request codes.
         */
        const val REQUEST_IMAGE = 0x6A01
        const val REQUEST_FILE = 0x6A02
    }
}
