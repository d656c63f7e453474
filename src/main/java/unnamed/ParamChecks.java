package unnamed;

/**
 * Checks applied to request param values.
 */
public final class ParamChecks {

    private ParamChecks() {
    }

    /** Tells whether a param value passes a check. */
    public interface Checker {
        boolean isValid(String value);
    }
}
