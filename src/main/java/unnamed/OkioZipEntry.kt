package unnamed

import okio.Path

/** Metadata of a single entry in a zip archive. */
internal class OkioZipEntry(
    val canonicalPath: Path,
    val isDirectory: Boolean = false,
    val comment: String = "",
    val crc: Long = -1L,
    val compressedSize: Long = -1L,
    val size: Long = -1L,
    val compressionMethod: Int = -1,
    val lastModifiedAtMillis: Long? = null,
    val offset: Long = -1L,
) {
    /**
     * Starts empty; the list is mutable so child paths can be added after construction.
     */
    val children = mutableListOf<Path>()
}
