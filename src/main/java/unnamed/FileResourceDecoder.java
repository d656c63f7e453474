package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileResourceDecoder implements ResourceDecoder<File, File> {

    @Override
    public Resource<File> decode(@NonNull File source, int width, int height, @NonNull DecodeOptions options) {
        // The file is wrapped as is, without decoding, so width, height and options are ignored.
        return new FileResourceWrapper(source);
    }

    @Override
    public boolean handles(@NonNull File source, @NonNull DecodeOptions options) {
        // Accepts every file.
        return true;
    }
}
