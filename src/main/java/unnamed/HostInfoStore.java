/*
 * Keeps integer flags and SessionInfo records per host. Flags live in a per-instance HashMap
 * guarded by synchronizing on it. Session records go into both a per-instance map and a static map
 * shared by all instances, and Http3Switches.isSharedHostInfoEnabled picks which map the reads
 * use. Writing to both keeps either view complete when the switch changes.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostInfoStore {

    public Map<String, Integer> hostFlags = new HashMap<String, Integer>();
    public static Map<String, SessionInfo> sharedHostInfos = new ConcurrentHashMap<String, SessionInfo>();
    public Map<String, SessionInfo> hostInfos = new ConcurrentHashMap<String, SessionInfo>();

    /**
     * @return the flag recorded for the host, or -1 if none is recorded
     */
    public int getHostFlag(String host) {
        Integer flag;
        synchronized (hostFlags){
            flag = hostFlags.get(host);
        }
        if (flag == null) {
            return -1;
        }
        return flag;
    }

    public SessionInfo getHostInfo(String host){
        if(Http3Switches.isSharedHostInfoEnabled()){
            return sharedHostInfos.get(host);
        }
        else{
            return hostInfos.get(host);
        }
    }

    public Collection<SessionInfo> getAllHostInfos(){
        if(Http3Switches.isSharedHostInfoEnabled()){
            return sharedHostInfos.values();
        }
        else{
            return hostInfos.values();
        }
    }

    public void setHostFlag(String host, int flag) {
        // Empty hosts are rejected before locking, so the flag map never gains an empty key.
        if (TextUtils.isEmpty(host)) throw new IllegalArgumentException("host cannot be null or empty");
        synchronized (hostFlags){
            hostFlags.put(host, flag);
        }

    }

    public void addHostInfo(SessionInfo info) {
        if (info == null) {
            throw new NullPointerException("info is null");
        }
        if (TextUtils.isEmpty(info.host)) throw new IllegalArgumentException("host cannot be null or empty");

        hostInfos.put(info.host, info);
        sharedHostInfos.put(info.host, info);
    }

    public SessionInfo removeHostInfo(String host){
        sharedHostInfos.remove(host);
        // Removes the host from both maps but returns only the per-instance entry, so the result
        // can be null even when a shared entry was removed.
        return hostInfos.remove(host);
    }

}
