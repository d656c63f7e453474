/*
 * Reads image orientation for Glide through the AndroidX ExifInterface and reports every image
 * type as UNKNOWN. The ByteBuffer overload converts the buffer to a stream and delegates to the
 * stream overload. The array pool is never used.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@RequiresApi(27)
public final class ExifHeaderParser implements ImageHeaderParser {
  @Override
  @NonNull
  public ImageHeaderParser.ImageType getType(@NonNull ByteBuffer byteBuffer) {
    return ImageType.UNKNOWN;
  }

  @Override
  @NonNull
  public ImageHeaderParser.ImageType getType(@NonNull InputStream inputStream) {
    return ImageType.UNKNOWN;
  }

  @Override
  public int getOrientation(@NonNull ByteBuffer byteBuffer, @NonNull ArrayPool byteArrayPool)
      throws IOException {
    return this.getOrientation(ByteBufferUtil.toStream(byteBuffer), byteArrayPool);
  }

  @Override
  public int getOrientation(@NonNull InputStream inputStream, @NonNull ArrayPool byteArrayPool)
      throws IOException {
    ExifInterface ex = new ExifInterface(inputStream);
    int orientation =
        ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    // An orientation tag of 0, ORIENTATION_UNDEFINED, is mapped to -1. A missing tag yields the
    // default ORIENTATION_NORMAL, which is 1, and all other values pass through unchanged.
    return (orientation == 0 ? -1 : orientation);
  }
}
