/*
 * Glide decoder that turns an InputStream into a Bitmap by reading the whole stream into a
 * ByteBuffer, wrapping it as an ImageDecoder source and handing it to Glide's ImageDecoder-based
 * bitmap decoder with the requested size and options.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * ImageDecoder exists only from API 28, so the class is limited to that level.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public final class InputStreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    public final BitmapImageDecoderResourceDecoder bitmapDecoder = new BitmapImageDecoderResourceDecoder();

    @Override
    public Resource<Bitmap> decode(@NonNull InputStream source, int width, int height,
                                   @NonNull Options options) throws IOException {
        // The entire encoded image is held in memory before decoding starts, because the source
        // here is built from a buffer, not from the stream.
        ImageDecoder.Source decoderSource = ImageDecoder.createSource(ByteBufferUtil.fromStream(source));
        return bitmapDecoder.decode(decoderSource, width, height, options);
    }

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options)
            throws IOException {
        // Accepts every stream without inspecting it; failures show up only in decode.
        return true;
    }
}
