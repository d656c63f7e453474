/*
 * An in-memory, process-wide key-value store behind IAppPreferences, backed by a ConcurrentHashMap
 * and reached through the shared INSTANCE. The typed put methods box their value and pass it to
 * put, which silently ignores a null key or value and refuses to change the stored type of an
 * existing key. The typed getters cast the stored object and fall back to the default when the key
 * is absent.
 */
package unnamed;

import com.taobao.application.common.IAppPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppPreferencesImpl implements IAppPreferences{

    public final static AppPreferencesImpl INSTANCE = new AppPreferencesImpl();

    public static AppPreferencesImpl getInstance(){
        return INSTANCE;
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so put and remove return early on null.
     */
    public final Map<String,Object> values = new ConcurrentHashMap<>();

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        if(key == null){
            return;
        }
        values.remove(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getValue(key);
        return value == null ? defaultValue:value;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        Float value = getValue(key);
        return value == null ? defaultValue:value;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Integer value = getValue(key);
        return value == null ? defaultValue:value;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Long value = getValue(key);
        return value == null ? defaultValue:value;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue:value;
    }

    public void putBoolean(String key, boolean value) {
        put(key,value);
    }

    public void putFloat(String key, float value) {
        put(key,value);
    }

    public void putInt(String key, int value) {
        put(key,value);
    }

    public void putLong(String key, long value) {
        put(key,value);
    }

    public void putString(String key, String value) {
        put(key,value);
    }

    public final void put(String key,Object value){
        if(key == null || value == null){
            return;
        }
        final Object old = values.get(key);
        // The check compares exact runtime classes. After putInt("k", 1), a call to putLong("k",
        // 1L) throws IllegalArgumentException because Long differs from Integer.
        if(old != null && old.getClass() != value.getClass()){
            throw new IllegalArgumentException(String.format("new value type:%s != old value type:%s",value.getClass(),old.getClass()));
        }
        values.put(key,value);
    }

    /**
     * This is an unchecked cast, so the caller's variable type decides the real cast at the call
     * site. Reading a key through the wrong typed getter, such as getInt on a key stored by
     * putString, throws ClassCastException.
     */
    public final <T> T getValue(String key){
        return (T) values.get(key);
    }
}
