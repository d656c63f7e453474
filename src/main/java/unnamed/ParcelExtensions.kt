/*
 * Reads a Serializable from a Parcel, choosing the typed API by platform level.
 */
package unnamed

import android.os.Build
import android.os.Parcel
import java.io.Serializable

inline fun <reified T : Serializable> Parcel.readSerializableCompat(): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        readSerializable(T::class.java.classLoader, T::class.java)
    } else {
        // The cast is safe, so a type mismatch gives null.
        readSerializable() as? T
    }
