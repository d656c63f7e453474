package unnamed;

import com.bumptech.glide.load.resource.file.FileResource;

import java.io.File;

/**
 * A file handed on as a Glide resource, unchanged.
 */
public class FileResourceWrapper extends FileResource {

    public FileResourceWrapper(File file) {
        super(file);
    }
}
