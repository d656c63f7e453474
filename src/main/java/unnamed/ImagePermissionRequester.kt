/*
 * Makes sure media permissions are granted before running an action, asking only for the ones
 * still missing. The permission list is checked first, and if nothing is denied the action runs at
 * once. Otherwise the hosting FragmentActivity is found by unwrapping the context, and a one-off
 * launcher is registered on its activity result registry to ask for the denied permissions.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import kotlin.jvm.internal.Ref

internal object ImagePermissionRequester {

    fun requestPermissions(context: Context, onPermissionsGranted: () -> Unit) {
        val mediaPermissionList = MediaPermissionUtil.buildMediaPermissionList(context.applicationContext, false, true)
        val deniedList = mediaPermissionList.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (deniedList.isEmpty()) {
            onPermissionsGranted()
            return
        }
        // With no FragmentActivity in the wrapper chain the request is dropped and the action
        // never runs.
        val activity = findFragmentActivity(context) ?: return
        // The time-based key keeps each request's registration separate from earlier ones.
        val requestKey = "save_image_permission_${System.currentTimeMillis()}"
        // The launcher is held in a Ref so the result callback can unregister the very launcher
        // that delivered it.
        val launcherRef = Ref.ObjectRef<ActivityResultLauncher<Array<String>>>()
        launcherRef.element = activity.activityResultRegistry.register(
            requestKey,
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            if (results.isNotEmpty() && results.values.all { it }) {
                onPermissionsGranted()
            }
            launcherRef.element?.unregister()
        }
        launcherRef.element?.launch(deniedList.toTypedArray())
    }

    private fun findFragmentActivity(context: Context): FragmentActivity? {
        var current: Context = context
        // Follows baseContext links, for example a theme wrapper around an activity, and stops
        // when a context is not a wrapper.
        while (current is ContextWrapper) {
            if (current is FragmentActivity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }
}
