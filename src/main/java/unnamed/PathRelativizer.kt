/*
 * Computes a path relative to a base after normalizing both. It rejects a base whose leading ".."
 * segments the path does not share.
 */
package unnamed

import java.nio.file.Path
import java.nio.file.Paths

object PathRelativizer {

    fun relativize(path: Path, base: Path): Path {
        val normalizedBase = base.normalize()
        val normalizedPath = path.normalize()

        val computedRelativePath = normalizedBase.relativize(normalizedPath)
        val commonNameCount = minOf(normalizedBase.nameCount, normalizedPath.nameCount)
        // Every leading ".." of the base must be matched by a ".." in the path.
        for (i in 0 until commonNameCount) {
            if (normalizedBase.getName(i) != PARENT_PATH) {
                break
            }
            // For example, base "../a" with path "b" reaches a name that is not "..", so this
            // require throws IllegalArgumentException.
            require(normalizedPath.getName(i) == PARENT_PATH) { "Unable to compute relative path" }
        }

        // An empty base returns the normalized path itself, so base "" with path "a/b" gives
        // "a/b". Below, a leading separator in the result is dropped.
        if (normalizedPath != normalizedBase && normalizedBase == EMPTY_PATH) {
            return normalizedPath
        }

        val computedRelativePathString = computedRelativePath.toString()
        val separator = computedRelativePath.fileSystem.separator
        if (computedRelativePathString.startsWith(separator)) {
            return computedRelativePath.fileSystem.getPath(computedRelativePathString.drop(separator.length))
        }

        return computedRelativePath
    }

    val EMPTY_PATH: Path = Paths.get("")
    val PARENT_PATH: Path = Paths.get("..")
}
