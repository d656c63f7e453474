package unnamed;

import com.bumptech.glide.load.resource.bytes.BytesResource;

/**
 * An encoded image's bytes held as a Glide resource.
 */
public class ByteArrayResource extends BytesResource {

    public ByteArrayResource(byte[] bytes) {
        super(bytes);
    }
}
