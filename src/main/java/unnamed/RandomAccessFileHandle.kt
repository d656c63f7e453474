/*
 * Backs an okio FileHandle with a RandomAccessFile. Each protected operation is synchronized on
 * the handle because reads and writes first seek the one shared file pointer, and an interleaved
 * seek would move another call's position.
 */
package unnamed

import java.io.RandomAccessFile
import okio.FileHandle

class RandomAccessFileHandle(
  readWrite: Boolean,
  val randomAccessFile: RandomAccessFile,
) : FileHandle(readWrite) {
  @Synchronized
  override fun protectedSize(): Long = randomAccessFile.length()

  @Synchronized
  override fun protectedResize(size: Long) {
    val oldSize = size()
    val growSize = size - oldSize
    // Growing writes zeros from the old end, e.g. resizing 10 to 25 writes 15 zero bytes at offset
    // 10; an equal or smaller size truncates through setLength.
    if (growSize > 0L) {
      val protectedByteArray = ByteArray(growSize.toInt())
      protectedWrite(oldSize, protectedByteArray, 0, protectedByteArray.size)
    } else {
      randomAccessFile.setLength(size)
    }
  }

  @Synchronized
  override fun protectedRead(fileOffset: Long, array: ByteArray, arrayOffset: Int, byteCount: Int): Int {
    randomAccessFile.seek(fileOffset)
    var totalBytesRead = 0
    while (totalBytesRead < byteCount) {
      val bytesRead = randomAccessFile.read(array, arrayOffset + totalBytesRead, byteCount - totalBytesRead)
      // At end of file, -1 comes back only when nothing was read yet; otherwise the partial count
      // is returned so bytes read before the end are not lost.
      if (bytesRead == -1) {
        if (totalBytesRead == 0) {
          return -1
        } else {
          break
        }
      }
      totalBytesRead += bytesRead
    }
    return totalBytesRead
  }

  @Synchronized
  override fun protectedWrite(fileOffset: Long, array: ByteArray, arrayOffset: Int, byteCount: Int) {
    randomAccessFile.seek(fileOffset)
    randomAccessFile.write(array, arrayOffset, byteCount)
  }

  @Synchronized
  override fun protectedFlush() {
    randomAccessFile.fd.sync()
  }

  @Synchronized
  override fun protectedClose() {
    randomAccessFile.close()
  }
}
