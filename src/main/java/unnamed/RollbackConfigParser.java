package unnamed;

/**
 * Reads the rollback list (package name to the version to go back to) of an offline-package
 * config document; see PackageConfigParser for its form.
 */
public class RollbackConfigParser {

    /**
     * @return the "rollback" object as JSON, or null when the document can't be read or has none
     */
    public static String parse(String configUrl) {
        return PackageConfigParser.readMember(configUrl, "rollback");
    }
}
