/*
 * Accumulates decoded barcode text whose byte encoding can change partway through. Raw bytes wait
 * in pending as chars 0 to 255. Each charset switch, builder append or toString first decodes them
 * into result with the charset then in force. This way each run of bytes is decoded with the ECI
 * that preceded it and stays in order with already-decoded text.
 */
package unnamed;

import com.google.zxing.FormatException;
import com.google.zxing.common.CharacterSetECI;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class EciStringBuilder {
    /**
     * Starts as ISO-8859-1, where a pending char equals its byte, so flushing under it moves text
     * without re-decoding.
     */
    public Charset charset = StandardCharsets.ISO_8859_1;
    public StringBuilder pending = new StringBuilder();
    // decoded text; pending bytes are moved here by flushPending
    public StringBuilder result;

    public EciStringBuilder() {
    }

    public EciStringBuilder(int initialSize) {
        this.pending = new StringBuilder(initialSize);
    }

    public void appendByte(byte bval) {
        // Masking turns byte -61 into char 195 instead of the sign-extended char 0xFFC3, so the
        // same byte comes back on flush.
        pending.append((char) (bval & 0xff));
    }

    public void appendChar(char cval) {
        pending.append((char) (cval & 0xff));
    }

    public void appendInt(int ival) {
        appendString(String.valueOf(ival));
    }

    public void appendString(String str) {
        pending.append(str);
    }

    public void appendBuilder(StringBuilder sb) {
        flushPending();
        if (result == null) {
            result = new StringBuilder();
        }
        result.append(sb);
    }

    /**
     * Flushes first so earlier bytes decode with the old charset. An unknown value throws
     * FormatException after that flush and leaves the charset unchanged.
     */
    public void setEci(int value) throws FormatException {
        flushPending();
        CharacterSetECI characterSetECI = CharacterSetECI.getCharacterSetECIByValue(value);
        if (characterSetECI == null) {
            throw FormatException.getFormatInstance();
        }
        charset = characterSetECI.getCharset();
    }

    public final void flushPending() {
        if (charset.equals(StandardCharsets.ISO_8859_1)) {
            if (pending.length() > 0) {
                if (result == null) {
                    result = pending;
                    pending = new StringBuilder();
                } else {
                    result.append(pending);
                    pending = new StringBuilder();
                }
            }
        } else {
            if (pending.length() > 0) {
                // Turns each pending char back into its byte and decodes with the current charset:
                // chars 0xC3, 0xA9 under UTF-8 become the single char é.
                byte[] bytes = pending.toString().getBytes(StandardCharsets.ISO_8859_1);
                pending = new StringBuilder();
                if (result == null) {
                    result = new StringBuilder(new String(bytes, charset));
                } else {
                    result.append(new String(bytes, charset));
                }
            }
        }
    }

    public boolean isEmpty() {
        return !(pending.length() > 0 || (result != null && result.length() > 0));
    }

    public int length2() {
        // Goes through toString, so it flushes as a side effect and counts decoded chars: the two
        // UTF-8 bytes of é give 1.
        return toString().length();
    }

    @Override
    public String toString() {
        flushPending();
        return result == null ? "" : result.toString();
    }
}
