/*
 * Loads a table of hash-keyed strings from a BinaryReader into a LongKeyMap and serves lookups by
 * hash. setEnabled and setDataLength must be called before loadStrings, because loadStrings reads
 * both. Each entry is a long hash, an int byte length, then that many bytes.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.DinamicXEngine;
import com.taobao.android.dinamicx.template.loader.binary.IDXStringSupport;

public class BigStringLoader implements IDXStringSupport {

    public static final String TAG = "DXBigStringLoader";
    public int dataLength;
    public int enabled;
    public LongKeyMap<String> strings;

    public boolean loadStrings(BinaryReader reader, DXRuntimeContext dXRuntimeContext) {
        // When disabled, nothing is read and success is reported, leaving strings null so every
        // getString call returns null.
        if (enabled == 0) {
            return true;
        }
        if (dataLength <= 0) {
            return false;
        }
        reader.seek(dataLength);
        int endPos = reader.getLimit();
        short count = reader.readShort();
        // A negative count adds error 70006 to the runtime context and aborts before the map is
        // created.
        if (count < 0) {
            com.taobao.android.dinamicx.c.a aVar = new com.taobao.android.dinamicx.c.a("Pipeline", "Pipeline_Stage_Load_Binary", 70006);
            dXRuntimeContext.j().c.add(aVar);
            return false;
        }
        this.strings = new LongKeyMap<>(count);
        for (int i = 0; i < count; i++) {
            long hash = reader.readLong();
            int length = reader.readInt();
            // An entry that would run past the reader's limit adds error 70036 and stops; entries
            // read earlier stay in the map. Example: position 100, length 20, limit 110 gives 120
            // > 110, so loading fails.
            if (reader.getPosition() + length > endPos) {
                dXRuntimeContext.j().c.add(new com.taobao.android.dinamicx.c.a("Pipeline", "Pipeline_Stage_Load_Binary", 70036));
                return false;
            }
            // Decodes the bytes in place with the platform default charset; the skip below then
            // moves to the next entry.
            String value = new String(reader.getBuffer(), reader.getPosition(), length);
            strings.put(hash, value);
            reader.skip(length);
        }
        return true;
    }

    /**
     * Returns null for an unknown hash or before any load; DinamicXEngine.S() is called only on
     * that miss path.
     */
    @Override
    public String getString(long hash) {
        LongKeyMap<String> keyMap;
        if (strings != null) {
            keyMap = strings;
            if (keyMap.get(hash) != null) {
                return strings.get(hash);
            }
        }
        DinamicXEngine.S();
        return null;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }
}
