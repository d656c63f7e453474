/*
 * Counts every recorded exception but keeps only the first limit of them, 64 by default, wrapping
 * each kept one with the current path when known.
 */
package unnamed

import java.nio.file.FileSystemException
import java.nio.file.Path

/**
 * 上限までのエラーを記録する。
 */
internal class FileErrorCollector(
  private val limit: Int = 64,
) {
  val errors: MutableList<Exception> = mutableListOf()
  var path: Path? = null
  var errorCount = 0
    private set

  fun recordError(e: Exception) {
    ++errorCount

    if (errors.size < limit) {
      // 現在のパスが分かる場合はパス付きの例外で包む
      val record = when (path) {
        null -> e
        else -> FileSystemException(path.toString()).also {
          it.initCause(e)
        }
      }
      errors += record
    }
  }

  fun resolvePath(name: Path) {
    // This only extends an existing path; while path is null it stays null.
    path = path?.resolve(name)
  }

  fun popPathSegment(name: Path) {
    // Throws unless name is the current path's last segment, including when no path is set.
    require(name == path?.fileName)
    path = path?.parent
  }
}
