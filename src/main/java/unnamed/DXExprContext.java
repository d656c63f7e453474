package unnamed;

/**
 * The context a DinamicX v2 expression is evaluated in: its environment (the variables the
 * expression sees), handed to functions that read it.
 */
public class DXExprContext {

    private final Object env;

    public DXExprContext(Object env) {
        this.env = env;
    }

    public Object getEnv() {
        return env;
    }
}
