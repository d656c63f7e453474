/*
 * Lets Glide write an InputStream into a file through a borrowed 64 KiB buffer. encode returns
 * true only when every byte has been copied and the output has closed without error.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamEncoder implements Encoder<InputStream> {

    public static final String TAG = "StreamEncoder";
    public final ArrayPool pool;

    public InputStreamEncoder(ArrayPool byteArrayPool) {
        this.pool = byteArrayPool;
    }

    @Override
    public boolean encode(@NonNull InputStream data, @NonNull File file, @NonNull Options options) {
        // 65536 bytes is 64 KiB. Each read fills at most buffer.length bytes.
        byte[] buffer = pool.get(65536, byte[].class);
        boolean success = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int read;
            while ((read = data.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            // The output is closed inside try so that a failed close also yields false. Setting os
            // to null stops finally from closing it a second time.
            os.close();
            os = null;
            success = true;
        } catch (IOException e) {
            // Failure is reported through the return value.
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
            // The buffer goes back to the pool on every path. The input stream is not closed here,
            // so closing it stays with the caller.
            pool.put(buffer);
        }
        return success;
    }
}
