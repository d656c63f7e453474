/*
 * Reads lines of US-ASCII text from a stream through an internal byte buffer, treating LF as the
 * line end and dropping a CR right before it. readLine scans the buffer between pos and end, calls
 * fill to refill when needed, and collects a line that spans refills in a ByteArrayOutputStream.
 * close drops the buffer and closes the stream. Both methods lock on the stream, so a read and a
 * close never interleave.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class LineReader implements Closeable {
    public static final byte CR = 13;
    public static final byte LF = 10;
    public final InputStream inputStream;
    public final Charset charset;
    public byte[] buf;
    public int pos;
    public int end;

    /**
     * Uses an 8192-byte buffer.
     */
    public LineReader(InputStream stream, Charset charset) {
        this(stream, 8192, charset);
    }

    public static Charset getCharset(LineReader reader) {
        return reader.charset;
    }

    /**
     * A null stream or charset ends in a NullPointerException, and the charset must equal
     * StandardCharsets.US_ASCII.
     */
    public LineReader(InputStream stream, int capacity, Charset charset) {
        // Capacity 0 passes this check, because only negative values are rejected.
        if (stream != null && charset != null) {
            if (capacity < 0) {
                throw new IllegalArgumentException("capacity <= 0");
            } else if (!charset.equals(StandardCharsets.US_ASCII)) {
                throw new IllegalArgumentException("Unsupported encoding");
            } else {
                this.inputStream = stream;
                this.charset = charset;
                this.buf = new byte[capacity];
            }
        } else {
            throw null;
        }
    }

    /**
     * Reads at most one buffer's worth and resets pos to 0. End of stream raises EOFException
     * instead of returning, so readLine reports stream end by throwing.
     */
    public final void fill() throws IOException {
        int read = this.inputStream.read(this.buf, 0, this.buf.length);
        if (read == -1) {
            throw new EOFException();
        } else {
            this.pos = 0;
            this.end = read;
        }
    }

    /**
     * True only after readLine hit end of stream while joining a line across refills. end is set
     * to -1 just before that refill, and fill then throws before resetting it.
     */
    public boolean isEndOfStream() {
        return this.end == -1;
    }

    @Override
    public void close() throws IOException {
        // Nulling buf first makes a second close do nothing and makes later readLine calls throw.
        synchronized(this.inputStream) {
            if (this.buf != null) {
                this.buf = null;
                this.inputStream.close();
            }

        }
    }

    public String readLine() throws IOException {
        synchronized(this.inputStream) {
            if (this.buf == null) {
                throw new IOException("LineReader is closed");
            } else {
                // An empty buffer is refilled first; at end of stream this throws EOFException.
                if (this.pos >= this.end) {
                    this.fill();
                }

                int index = this.pos;
                ByteArrayOutputStream out;

                scan:
                while(true) {
                    if (index == this.end) {
                        // No line feed in the buffer: collect the rest of the line across refills
                        out = new ByteArrayOutputStream(this.end - this.pos + 80) {
                            // Stripping a final CR here covers two cases: a CR that ended one
                            // buffer while its LF began the next, and a CR copied as part of the
                            // prefix before the LF.
                            @Override
                            public String toString() {
                                int length = this.count;
                                if (length > 0 && this.buf[length - 1] == 13) {
                                    length = this.count - 1;
                                }

                                try {
                                    return new String(this.buf, 0, length, LineReader.getCharset(LineReader.this).name());
                                } catch (UnsupportedEncodingException e) {
                                    throw new AssertionError(e);
                                }
                            }
                        };

                        while(true) {
                            out.write(this.buf, this.pos, this.end - this.pos);
                            // end is set to -1 before each refill. If the stream ends before any
                            // LF, fill throws EOFException and the bytes gathered in out are
                            // dropped.
                            this.end = -1;
                            this.fill();

                            for(index = this.pos; index != this.end; ++index) {
                                if (this.buf[index] == 10) {
                                    if (index != this.pos) {
                                        out.write(this.buf, this.pos, index - this.pos);
                                    }
                                    break scan;
                                }
                            }
                        }
                    }

                    // Fast path, with the LF inside the current buffer. Example: buffer
                    // "ab\r\ncd\n" with pos 0 finds LF at 3, sees CR at 2, returns "ab" and sets
                    // pos to 4; the next call returns "cd" and sets pos to 7.
                    if (this.buf[index] == 10) {
                        int lineEnd = index;
                        // When the LF sits at pos, the line is empty and the byte before it
                        // belongs to the previous line, so no CR is checked.
                        if (index != this.pos) {
                            lineEnd = index;
                            if (this.buf[index - 1] == 13) {
                                lineEnd = index - 1;
                            }
                        }

                        String line = new String(this.buf, this.pos, lineEnd - this.pos, this.charset.name());
                        this.pos = index + 1;
                        return line;
                    }

                    ++index;
                }

                // index points at the LF found in the latest buffer, so pos moves past it.
                String result = out.toString();
                this.pos = index + 1;
                return result;
            }
        }
    }
}
