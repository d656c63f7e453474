/*
 * Reads video cache metadata lazily from a JSON object and keeps each value in a field after its
 * first successful read. The string getters read again from the JSON while their field is null or
 * empty.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public class VideoCacheInfo {

    public JSONObject json;
    public String cacheKey;
    public String definition;
    public int length;

    public VideoCacheInfo(JSONObject json) {
        this.json = json;
    }

    public String getCacheKey() {
        if (TextUtils.isEmpty(cacheKey)) {
            if (json != null){
                Object obj = json.opt("cacheKey");
                cacheKey = obj == null ? null : obj.toString();
            }
        }
        return cacheKey;
    }

    public String getDefinition() {
        if (TextUtils.isEmpty(definition)){
            if (json != null){
                Object obj = json.opt("definition");
                definition = obj == null ? null : obj.toString();
            }
        }
        return definition;
    }

    public int getLength() {
        try {
            // Zero means not yet read. The invalid marker -1 is non-zero, so once set it is
            // returned without reading again. With null json, length stays 0.
            if (length == 0){
                if (json != null){
                    Object obj = json.opt("length");
                    double l = 0;
                    if (obj != null){
                        if (TextUtils.isDigitsOnly(obj.toString())){
                            // A digit string too large for an int throws here; the catch below
                            // turns that into -1.
                            l = Integer.parseInt(obj.toString());
                        }
                    }
                    // lengths outside the accepted range are marked invalid
                    length = (l < 102400 || l > 209715200) ? -1 : (int) l;
                }
            }
        } catch (Exception e) {
            length = -1;
        }
        return length;
    }
}
