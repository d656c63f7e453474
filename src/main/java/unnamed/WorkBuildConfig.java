package unnamed;

/**
 * Build information constants.
 */
public final class WorkBuildConfig {
  /**
   * Flag indicating if the project is built in debug configuration.
   */
  public static final boolean debug = false;

  /**
   * Current application id.
   */
  public static final String applicationId = "com.example.work";

  /**
   * Current build type name.
   */
  public static final String buildType = "release";

  /**
   * Current build time
   */
  public static final String buildTime = "2026-11-10 09:57:22:524";

  /**
   * Current build branch
   */
  public static final String branch = "master";

  /**
   * Current product flavor name.
   */
  public static final String flavor = "wirelessread";

  /**
   * Build number.
   */
  public static final String buildNumber = "104152309";

  /**
   * Current build commit hash.
   */
  public static final String commitHash = "21bb22f";

  /**
   * The human-readable version number of the application.
   */
  public static final String versionName = "0.2.69";
}
