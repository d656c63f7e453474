/*
 * Parses a block of code entries from a ByteReader into a map keyed by integer id. Each entry
 * points into the reader's shared data array at its own offset and length.
 */
package unnamed;

import java.util.HashMap;

public class CodeManager {

    public static final String TAG = "CodeManager_TMTEST";

    public HashMap<Integer, CodeEntry> codes = new HashMap<>();

    public void clear() {

    }

    public CodeEntry getCode(int id) {
        return codes.get(id);
    }

    /**
     * The layout read is an int count, then for each entry an int id, a short length and that many
     * bytes. Parsing stops with false when an entry would run past getMaxSize. Entries parsed
     * before that stay in the map, and a repeated id replaces the earlier entry.
     */
    public boolean load(ByteReader reader, int size) {
        int maxSize = reader.getMaxSize();
        int nCodes = reader.readInt();

        for (int i = 0; i < nCodes; i++) {
            int id = reader.readInt();
            short codeSize = reader.readShort();
            int offset = reader.getPos();
            if (offset + codeSize > maxSize) return false;
            CodeEntry code = new CodeEntry(reader.getData(), offset, codeSize);
            codes.put(id, code);
            reader.seekBy(codeSize);
        }
        return true;
    }
}
