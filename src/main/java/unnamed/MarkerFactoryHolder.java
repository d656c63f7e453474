/*
 * Holds one process-wide SLF4J IMarkerFactory, chosen once in the static initializer from the
 * provider returned by ProviderResolver. The static create methods and the getter all go through
 * that single field.
 */
package unnamed;

import org.slf4j.IMarkerFactory;
import org.slf4j.Marker;
import org.slf4j.spi.SLF4JServiceProvider;

public class MarkerFactoryHolder {

    public static IMarkerFactory markerFactory;

    static {
        SLF4JServiceProvider provider = ProviderResolver.getProvider();
        if (provider != null) {
            markerFactory = provider.getMarkerFactory();
        } else {
            // With no provider, two messages go through ReportUtil and a ConcurrentMarkerFactory
            // is used instead, so the fallback path still leaves markerFactory set.
            ReportUtil.report("Failed to find provider");
            ReportUtil.report("Defaulting to BasicMarkerFactory.");
            markerFactory = new ConcurrentMarkerFactory();
        }
    }

    public static Marker createDetachedMarker(String name) {
        return markerFactory.getDetachedMarker(name);
    }

    public static IMarkerFactory getMarkerFactory() {
        return markerFactory;
    }

    public static Marker createMarker(String name) {
        return markerFactory.getMarker(name);
    }


}
