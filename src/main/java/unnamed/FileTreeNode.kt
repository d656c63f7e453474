/*
 * A path node linked to its parent, holding an iterator over its children.
 */
package unnamed

import java.nio.file.Path

class FileTreeNode(val path: Path, val key: Any?, val parent: FileTreeNode?) {
  var childIterator: Iterator<FileTreeNode>? = null
}
