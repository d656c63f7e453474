/*
 * Loads a table of strings from a binary template and answers lookups by a long hash key for the
 * template engine. loadStrings must run first: getString returns null until stringTable has been
 * filled, and also for any key the table lacks.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.DinamicXEngine;
import com.taobao.android.dinamicx.template.loader.binary.IDXStringSupport;

public class BinaryStringLoader implements IDXStringSupport {
    public static final String TAG = "StringLoader_TMTEST";
    public LongKeyMap<String> stringTable;

    /**
     * 从二进制中读取字符串表
     */
    public boolean loadStrings(int step, BinaryReader reader, DXRuntimeContext runtimeContext) {
        // Only a nonzero step reads anything. Step 0 returns true and leaves stringTable as it
        // was.
        if (step != 0) {
            int index;
            int end = reader.getMaxSize();
            // The layout is a short entry count, then for each entry a long key, a short byte
            // length and that many bytes.
            short count = reader.readShort();
            if (count < 0) {
                runtimeContext.j().c
                        .add(new com.taobao.android.dinamicx.c.a("Pipeline", "Pipeline_Stage_Load_Binary", 70006));
                return false;
            }
            // stringTable is replaced before the entries are read, so a failure partway leaves a
            // table holding the entries read so far.
            stringTable = new LongKeyMap<>(count);
            for (index = 0; index < count; ++index) {
                long key = reader.readLong();
                short size = (short) reader.readShort();
                // For example, with end 100, pos 95 and size 10, the check gives 105 > 100, so
                // code 70005 is recorded and loading stops.
                if (reader.getPos() + size > end) {
                    runtimeContext.j().c
                            .add(new com.taobao.android.dinamicx.c.a("Pipeline", "Pipeline_Stage_Load_Binary", 70005));
                    return false;
                }
                // The bytes are decoded with the platform default charset, starting at the
                // reader's current position; seekBy then moves past them.
                String val = new String(reader.getCode(), reader.getPos(), size);
                stringTable.put(key, val);
                reader.seekBy(size);
            }

        }
        return true;
    }



    @Override
    public String getString(long stringHash) {
        // DinamicXEngine.S() is called only on this miss path, just before null is returned.
        if (stringTable == null || stringTable.get(stringHash) == null) {
            DinamicXEngine.S();
            return null;
        }
        return stringTable.get(stringHash);
    }
}
