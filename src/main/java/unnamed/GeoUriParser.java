/*
 * Parses a geo: URI from barcode text into latitude, longitude, optional altitude and the raw
 * query string, returning null on any malformed or out-of-range value.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses GEO: URI.
 */
public final class GeoUriParser extends BarcodeParser {
    /**
     * Group 1 is latitude, 2 longitude, 3 optional altitude, 4 the optional text after "?"; the
     * character classes also admit strings such as "1.2.3" that parseDouble rejects.
     */
    public static final Pattern GEO_PATTERN =
            Pattern.compile("geo:([\\-0-9.]+),([\\-0-9.]+)(?:,([\\-0-9.]+))?(?:\\?(.*))?", Pattern.CASE_INSENSITIVE);

    @Override
    public GeoLocation parse(BarcodeResult result) {
        String rawText = BarcodeParser.extractText(result);
        Matcher m = GEO_PATTERN.matcher(rawText);
        if (!m.matches()) {
            return null;
        }
        // Null when no "?" part is present.
        String query = m.group(4);

        double locLatitude;
        double locLongitude;
        double locAltitude;

        try {
            locLatitude = Double.parseDouble(m.group(1));
            // For example, "geo:91,0" is rejected here, while "geo:90,180" passes both checks.
            if (locLatitude > 90.0 || locLatitude < -90.0) {
                return null;
            }
            locLongitude = Double.parseDouble(m.group(2));
            if (locLongitude > 180.0 || locLongitude < -180.0) {
                return null;
            }
            String altitudeString = m.group(3);
            if (altitudeString == null) {
                locAltitude = 0.0;
            } else {
                locAltitude = Double.parseDouble(m.group(3));
                // Negative altitudes are rejected, so "geo:1,2,-5" returns null; a missing
                // altitude becomes 0.0.
                if (locAltitude < 0.0) {
                    return null;
                }
            }
        } catch (NumberFormatException nfe) {
            // Digit runs that parseDouble cannot read, such as "--", end up here as null.
            return null;
        }

        return new GeoLocation(locLatitude, locLongitude, locAltitude, query);
    }
}
