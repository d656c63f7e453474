/*
 * Wraps an InputStream or a byte array as a WriterCallback. The callback writes that content into
 * the given stream and returns the same stream.
 */
package unnamed;

import com.taobao.alivfssdk.fresco.cache.common.WriterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WriterCallbacks {
  public static WriterCallback fromInputStream(final InputStream inputStream) {
    return new WriterCallback() {
      @Override
      public OutputStream write(OutputStream outputStream) throws IOException {
        IoUtils.copy(inputStream, outputStream);
        return outputStream;
      }
    };
  }

  /**
   * The array is captured, not copied, so any change made to it before write runs is what gets
   * written.
   */
  public static WriterCallback fromBytes(final byte[] bytes) {
    return new WriterCallback() {
      @Override
      public OutputStream write(OutputStream outputStream) throws IOException {
        outputStream.write(bytes);
        return outputStream;
      }
    };
  }
}
