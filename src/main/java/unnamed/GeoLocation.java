package unnamed;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * A parsed geo: code (GeoUriParser): latitude, longitude, altitude (0 when the code names none)
 * and the optional query after '?'.
 */
public final class GeoLocation extends ParsedResult {

  private final double latitude;
  private final double longitude;
  private final double altitude;
  private final String query;

  public GeoLocation(double latitude, double longitude, double altitude, String query) {
    super(ParsedResultType.GEO);
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.query = query;
  }

  /**
   * "lat, lon", with ", altitude m" when the altitude is above 0 and the query in parentheses.
   */
  @Override
  public String getDisplayResult() {
    StringBuilder result = new StringBuilder(20);
    result.append(latitude).append(", ").append(longitude);
    if (altitude > 0.0) {
      result.append(", ").append(altitude).append('m');
    }
    if (query != null) {
      result.append(" (").append(query).append(')');
    }
    return result.toString();
  }
}
