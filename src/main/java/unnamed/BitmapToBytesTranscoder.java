package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import java.io.ByteArrayOutputStream;

/**
 * An implementation of {@link ResourceTranscoder} to convert bitmaps to byte arrays.
 */
public class BitmapToBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    public final Bitmap.CompressFormat compressFormat;
    public final int quality;

    /**
     * Constructs a transcoder with the default compression format (JPEG) and quality (100).
     */
    public BitmapToBytesTranscoder() {
        // Defaults to JPEG at quality 100.
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Constructs a transcoder with the specified compression format and quality.
     *
     * @param compressFormat The compression format to use for transcoding bitmaps to byte arrays.
     * @param quality The quality of the compressed image.
     */
    public BitmapToBytesTranscoder(@NonNull Bitmap.CompressFormat compressFormat, int quality) {
        // Quality is not checked here; Bitmap.compress throws for values outside 0..100. PNG is
        // lossless and ignores quality.
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap bitmap = toTranscode.get();
        // The compress result is ignored, so a failed compression yields whatever bytes were
        // written, possibly none.
        bitmap.compress(compressFormat, quality, byteArrayOutputStream);
        // The source is released only after compress has read the bitmap; moving this line earlier
        // would compress a recycled bitmap.
        toTranscode.recycle();
        return new BytesResource(byteArrayOutputStream.toByteArray());
    }
}
