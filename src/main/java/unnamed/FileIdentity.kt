package unnamed

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * Compare identity against all ancestors using:
 *  1) fileKey, when both keys are known
 *  2) Files.isSameFile otherwise
 */
private fun FileTreeNode.isSameInChain(): Boolean {
    var ancestor: FileTreeNode? = parent
    while (ancestor != null) {
        // Keys are compared only when both are known, so one missing key never means "different".
        if (ancestor.key != null && key != null) {
            if (ancestor.key == key) return true
        } else {
            // fall back to Files.isSameFile if either key is null
            try {
                // Unresolvable or forbidden paths count as not matching, so the walk continues.
                if (Files.isSameFile(ancestor.path, path)) return true
            } catch (_: IOException) {
                // ignore files that can't be resolved
            } catch (_: SecurityException) {
                // ignore
            }
        }
        ancestor = ancestor.parent
    }
    return false
}

/** Return the file key of this path, or null if it is unavailable or the attributes can't be read. */
private fun Path.fileKeyOf(vararg linkOptions: LinkOption): Any? =
    runCatching {
        // Any thrown exception yields null, the same as a filesystem without file keys.
        Files.readAttributes(this, BasicFileAttributes::class.java, *linkOptions).fileKey()
    }.getOrNull()
