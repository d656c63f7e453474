/*
 * Holds a path split into a root and its name segments; subPath joins a range of segments back
 * into a relative File.
 */
package unnamed

import java.io.File

data class FilePathComponents internal constructor(
    val root: File,
    val segments: List<File>
) {
    val rootName: String
        get() = root.path

    val segmentCount: Int
        get() = segments.size

    fun hasRoot(): Boolean = root.path.isNotEmpty()

    /**
     * endIndex is exclusive: with segments a, b, c, subPath(1, 3) gives b/c on Unix, and any bound
     * out of range throws IllegalArgumentException.
     */
    fun subPath(beginIndex: Int, endIndex: Int): File {
        if (beginIndex < 0 ||
            beginIndex > endIndex ||
            endIndex > segmentCount
        ) {
            throw IllegalArgumentException()
        }
        return File(
            segments.subList(beginIndex, endIndex)
                .joinToString(File.separator)
        )
    }
}
