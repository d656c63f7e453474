/*
 * Maps a follow-links flag to the java.nio.file options used for link checks and for tree walks,
 * returning preallocated shared values instead of building them per call.
 */
package unnamed

import java.nio.file.FileVisitOption
import java.nio.file.LinkOption

internal object FileVisitOptions {
    /**
     * linkOptions returns this array as is, so callers must not change its elements.
     */
    private val NOFOLLOW_OPTIONS: Array<LinkOption> = arrayOf<LinkOption>(LinkOption.NOFOLLOW_LINKS)
    private val EMPTY_LINK_OPTIONS: Array<LinkOption> = emptyArray()
    private val EMPTY_VISIT_OPTIONS: Set<FileVisitOption> = emptySet()
    private val FOLLOW_VISIT_OPTIONS: Set<FileVisitOption> = setOf(FileVisitOption.FOLLOW_LINKS)

    fun linkOptions(followLinks: Boolean): Array<LinkOption> =
        if (followLinks) EMPTY_LINK_OPTIONS else NOFOLLOW_OPTIONS

    fun visitOptions(followLinks: Boolean): Set<FileVisitOption> =
        if (followLinks) FOLLOW_VISIT_OPTIONS else EMPTY_VISIT_OPTIONS
}
