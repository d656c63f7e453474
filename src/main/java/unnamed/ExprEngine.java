package unnamed;

/**
 * The expression engine's types that the functions name: the scope an expression is evaluated in
 * (AbstractDXFunction takes one and reads nothing from it).
 */
public class ExprEngine {
    public static class Scope {
    }
}
