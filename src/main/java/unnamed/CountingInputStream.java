/*
 * Wraps another stream and counts how many bytes its single-byte and array reads have returned,
 * readable through getBytesRead; the end-of-stream result -1 is never counted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

    public InputStream delegate = null;

    public long bytesRead = 0;

    public CountingInputStream(InputStream is) {
        if (is == null) {
            throw new NullPointerException("input stream cannot be null");
        }
        this.delegate = is;
    }

    public long getBytesRead() {
        return this.bytesRead;
    }

    @Override
    public int read() throws IOException {
        int n = this.delegate.read();
        if (n != -1) {
            ++this.bytesRead;
        }
        return n;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int n = this.delegate.read(b, off, len);
        if (n != -1) {
            // A read that returns three bytes adds 3; a zero-length read adds 0.
            this.bytesRead += n;
        }
        return n;
    }
}
