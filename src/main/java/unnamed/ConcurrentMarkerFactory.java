/*
 * Hands out one shared Marker per name, creating it on first request and caching it in a
 * concurrent map so that concurrent callers get the same instance. Cached markers can be dropped
 * by name. Detached markers are built fresh and never cached.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.IMarkerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.BasicMarker;

 // 基于ConcurrentMap的MarkerFactory
public class ConcurrentMarkerFactory implements IMarkerFactory{
    public final ConcurrentMap<String, Marker> markers = new ConcurrentHashMap<String, Marker>();

    public Marker getMarker(String name) {
        if(name == null) {
            throw new IllegalArgumentException("Marker name cannot be null");
        } else {
            Marker marker = this.markers.get(name);
            if(marker == null) {
                marker = new BasicMarker(name);
                // If another thread stored a marker for this name after the get above, putIfAbsent
                // returns that one and it wins over the new instance.
                Marker oldMarker = this.markers.putIfAbsent(name, marker);
                if(oldMarker != null) {
                    marker = oldMarker;
                }
            }

            return (Marker)marker;
        }
    }

    public boolean exists(String name) {
        return name == null?false:this.markers.containsKey(name);
    }

    public boolean detachMarker(String name) {
        return name == null?false:this.markers.remove(name) != null;
    }

    public Marker getDetachedMarker(String name) {
        return new BasicMarker(name);
    }
}
