package unnamed

import android.content.Context
import android.widget.Toast

/** Shows a short toast with the message, on this context's application. */
fun Context.showAppToast(message: String) {
    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
}
