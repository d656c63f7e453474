package unnamed

import kotlin.jvm.JvmStatic

object ConfigFactory {
    @JvmStatic
    fun createConfig(): Version {
        // Each call builds a new Version from the fixed values 2, 1, 20.
        return Version(2, 1, 20)
    }
}
