package unnamed;

/**
 * The "user" module of the Accio app: the same login and session calls as the other apps.
 */
public class AccioUserModulePlugin extends UserInfoModulePlugin {
}
