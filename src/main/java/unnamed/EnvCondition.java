package unnamed;

/**
 * A condition on the device's environment, tested with a comparison operator and a value (as
 * written in a template's rule).
 */
public abstract class EnvCondition {

    public abstract boolean processEnv(String op, String value);
}
