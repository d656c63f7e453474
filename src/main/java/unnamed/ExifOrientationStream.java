/*
 * Wraps an input stream so that, after the first two bytes of the wrapped data, it emits a fixed
 * EXIF block and then one orientation byte, and afterwards resumes the wrapped stream where it
 * left off. A single counter, bytesRead, tracks the output position. For each read it decides
 * whether bytes come from the wrapped stream, from EXIF_HEADER or from the orientation field. The
 * wrapped stream is not read while the block is inserted, so the output is 30 bytes longer than
 * the input.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes an EXIF header with the given orientation in big endian format.
 */
public final class ExifOrientationStream extends FilterInputStream {
  public static final byte[] EXIF_HEADER = new byte[] {
      (byte) 0xFF, (byte) 0xE1, // Exif Information
      0x00, 0x1C, // 28:   Length
      0x45, 0x78, 0x69, 0x66, 0x00, 0x00, // Exif
      0x4D, 0x4D, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x08, 0x00, 0x01,
      0x01, 0x12, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00
  };

  public static final int EXIF_HEADER_LENGTH = EXIF_HEADER.length;

  /**
   * Output position of the orientation byte: the 29 header bytes fill positions 2 to 30, so the
   * orientation sits at 31.
   */
  public static final int ORIENTATION_POSITION = EXIF_HEADER_LENGTH + 2;

  public static final int EXIF_HEADER_OFFSET = 2;

  public final byte orientation;

  public int bytesRead;

  public ExifOrientationStream(InputStream in, int orientation) {
    super(in);

    // Accepts -1 through 8; the value is then narrowed to a byte and emitted unchanged.
    if (orientation < -1 || orientation > 8) {
      throw new IllegalArgumentException("Cannot add invalid orientation: " + orientation);
    }

    this.orientation = (byte) orientation;
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  /**
   * Mark and reset are refused because the position counter cannot be rewound.
   */
  @Override
  public void mark(int readlimit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void reset() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long skip(long byteCount) throws IOException {
    // Skipping goes to the wrapped stream, and the skipped count advances bytesRead just like a
    // read.
    final long skipped = super.skip(byteCount);
    if (skipped > 0) {
      bytesRead += skipped;
    }
    return skipped;
  }


  @Override
  public int read() throws IOException {
    int val;

    if (bytesRead >= EXIF_HEADER_OFFSET && bytesRead <= ORIENTATION_POSITION) {
      if (bytesRead == ORIENTATION_POSITION) {
        val = orientation;
      } else {
        val = EXIF_HEADER[bytesRead - EXIF_HEADER_OFFSET] & 0xFF;
      }
    } else {
      val = super.read();
    }

    if (val != -1) {
      bytesRead++;
    }
    return val;
  }

  @Override
  public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
    int read;

    if (bytesRead > ORIENTATION_POSITION) {
      read = super.read(buffer, byteOffset, byteCount);
    } else if (bytesRead == ORIENTATION_POSITION) {
      read = 1;
      buffer[byteOffset] = orientation;
    } else if (bytesRead < EXIF_HEADER_OFFSET) {
      // Before the header, reads only the bytes still needed to reach position 2, whatever
      // byteCount asks for.
      read = super.read(buffer, byteOffset, EXIF_HEADER_OFFSET - bytesRead);
    } else {
      // Copies the rest of the header up to but not including the orientation byte. From bytesRead
      // 2 with byteCount 100 this copies 29 bytes and leaves bytesRead at 31, so the next call
      // returns the orientation byte alone.
      read = Math.min(ORIENTATION_POSITION - bytesRead, byteCount);
      System.arraycopy(EXIF_HEADER, bytesRead - EXIF_HEADER_OFFSET, buffer, byteOffset, read);
    }

    if (read > 0) {
      bytesRead += read;
    }

    return read;
  }
}
