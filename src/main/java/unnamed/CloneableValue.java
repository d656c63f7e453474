package unnamed;

/** A parameter value that a ParameterGroup copies deeply. */
public interface CloneableValue {
    CloneableValue copy();
}
