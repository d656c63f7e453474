/*
 * Renders HTML widget markup to a bitmap, saves it as a PNG in the shared image collection and
 * shows a toast saying whether the save worked. Control passes from captureHtmlSnapshot through
 * the capture callback to a background save, then back to the main thread for the toast. Every
 * path here ends in showSaveResult, which calls onComplete. The save step recycles the bitmap
 * after its attempt, so the bitmap must not be reused afterwards.
 */
package com.galnetra.work.aichat.components.markdown.items.widget

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AccioDPLToast
import unnamed.ThemeUtils

object WidgetSnapshotHelper {

    fun captureHtmlSnapshot(
        context: Context,
        html: String,
        viewportWidthPx: Int,
        onComplete: () -> Unit,
    ) {
        // With blank markup or a width of zero or less there is nothing to render, so failure is
        // reported without trying a capture.
        if (html.isNullOrBlank() || viewportWidthPx <= 0) {
            showSaveResult(context, false, onComplete)
            return
        }
        WidgetSnapshotCapture.capture(
            context = context,
            html = html,
            theme = ThemeUtils.currentTheme(),
            viewportWidthPx = viewportWidthPx,
            backgroundColor = ContextCompat.getColor(context, R.color.accio_surface_1),
        ) { bitmap ->
            handleCapturedBitmap(context, onComplete, bitmap)
        }
    }

    private fun handleCapturedBitmap(
        context: Context,
        onComplete: () -> Unit,
        bitmap: Bitmap?,
    ) {
        if (bitmap == null) {
            showSaveResult(context, false, onComplete)
            return
        }
        // From here the save step owns the bitmap and recycles it when it is done.
        saveBitmapAsync(context, bitmap) { saved ->
            notifySaveResult(context, onComplete, saved)
        }
    }

    private fun notifySaveResult(
        context: Context,
        onComplete: () -> Unit,
        saved: Boolean,
    ) {
        showSaveResult(context, saved, onComplete)
    }

    private fun showSaveResult(
        context: Context,
        saved: Boolean,
        onComplete: () -> Unit,
    ) {
        try {
            AccioDPLToast.showText(
                context,
                context.getString(
                    if (saved) {
                        R.string.work_widget_saved_to_album
                    } else {
                        R.string.work_widget_save_failed
                    },
                ),
            )
        } finally {
            // Placed in finally so onComplete still runs if building or showing the toast throws.
            onComplete()
        }
    }

    private fun saveBitmapAsync(
        context: Context,
        bitmap: Bitmap,
        onResult: (Boolean) -> Unit,
    ) {
        // Only the application context goes to the background coroutine, so the caller's context
        // is not held while the save runs.
        val appContext = context.applicationContext
        // PNG encoding and storage writes run on the Default dispatcher, off the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            val saved = try {
                saveBitmapStatic(appContext, bitmap)
            } catch (error: Exception) {
                false
            } finally {
                // Recycling sits in finally, so the bitmap is freed whether the save returns or
                // throws.
                if (!bitmap.isRecycled) {
                    runCatching {
                        @Suppress("DEPRECATION")
                        bitmap.recycle()
                    }
                }
            }
            // The result goes back to the main thread because the callback ends in a toast and
            // onComplete.
            withContext(Dispatchers.Main) {
                onResult(saved)
            }
        }
    }

    private fun saveBitmapStatic(context: Context, bitmap: Bitmap): Boolean {
        val resolver = context.contentResolver
        // Millisecond timestamps give names such as WIDGET_12345.png.
        val displayName = "WIDGET_${System.currentTimeMillis()}.png"
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // Hide the entry from other apps until the write has finished.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        // A null insert result means no entry was created, so there is nothing to clean up.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: return false

        val success = runCatching {
            // A null stream or a false result from compress gives false, and getOrDefault turns
            // any thrown exception into false.
            resolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            } ?: false
        }.getOrDefault(false)

        if (!success) {
            // Removes the partly written entry so no broken image is left in the collection.
            runCatching { resolver.delete(uri, null, null) }
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Cleared so the update changes only IS_PENDING and does not resend the name, type or
            // path.
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            val updateResult = runCatching { resolver.update(uri, contentValues, null, null) }
            if (updateResult.isFailure) {
                // If the pending flag cannot be cleared, the entry is deleted and the save counts
                // as failed.
                runCatching { resolver.delete(uri, null, null) }
                return false
            }
        }

        return true
    }
}
