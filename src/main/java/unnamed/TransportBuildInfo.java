/*
 * Build constants for the datatransport CCT backend library: its id, build type and version name,
 * with DEBUG set to false.
 */
package unnamed;

public final class TransportBuildInfo {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_ID = "com.google.android.datatransport.backend.cct";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.1.8";
}
