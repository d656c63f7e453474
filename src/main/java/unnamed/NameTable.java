/*
 * Indexes named entries in a binary stream: each entry is an int that is skipped, a short name
 * length, the UTF-8 name, a short payload length and the payload. storeEntry records the reader
 * and payload start position per name, so findEntry can return that reader positioned at the
 * payload. readName always stores, while readNameIfAbsent keeps an existing entry unless the given
 * length is larger.
 */
package unnamed;

import java.nio.charset.Charset;
import java.util.HashMap;

/*
    a tool class that read name table and store the name and position in NameTable
 */
public class NameTable {
    public static final String loaderTag = "UiCodeLoader_TMTEST";

    public void clear(){
        nameIndexes.clear();
        names.clear();
    }

    public void reset() {

    }
    public boolean readName(ByteReader is, int offset, int length) {
        is.readInt();
        short read = is.readShort();
        // The name is decoded in place from the backing array without moving the position;
        // storeEntry then skips those bytes.
        String key = new String(is.getBytes(), is.getPosition(), read, Charset.forName("UTF-8"));
        return storeEntry(is, read, key);
    }
    /*
    read name unless a stored entry already has at least this length
     */
    public boolean readNameIfAbsent(ByteReader is, int offset, int length) {
        is.readInt();
        short nameLen = is.readShort();
        String key;
        try {
            key = new String(is.getBytes(), is.getPosition(), nameLen, Charset.forName("UTF-8"));
        }catch (java.lang.StringIndexOutOfBoundsException e){
            ErrorReporter.getInstance().report("getName_index_out_bounds");
            return false;
        }
        ByteReader is1 = names.get(key);
        // Replaces when the name is new or length exceeds the stored reader's length, e.g. stored
        // 100 and length 120 replaces, length 100 keeps.
        if (is1 == null || length > is1.getLength())
            return storeEntry(is, nameLen, key);
        else
            return false;
    }

    public ByteReader findEntry(String name) {
        ByteReader ret = null;
        try {
            if (names.containsKey(name) && nameIndexes.containsKey(name)) {
                ret = names.get(name);
                // The stored reader object is shared, so positioning it here moves it for every
                // other holder.
                ret.setPosition(nameIndexes.get(name));
                return ret;
            }
            return null;
        }catch (Exception e){
            e.toString();
            return ret;
        }
    }

    public final boolean storeEntry(ByteReader is, short nameLen, String key) {
        // Both maps are filled before the payload skip, so a false result still leaves the name
        // indexed.
        names.put(key, is);
        is.skip(nameLen);
        nameLen = is.readShort();
        nameIndexes.put(key, is.getPosition());
        if (is.skip(nameLen)==false)
            return false;
        return true;
    }

    public HashMap<String,Integer> nameIndexes = new HashMap<String, Integer>();
    public HashMap<String, ByteReader> names = new HashMap<String, ByteReader>();
}
