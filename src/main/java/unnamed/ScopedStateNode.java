package unnamed;

/**
 * Node which temporarily changes the current state while evaluating a child node.
 */
public class ScopedStateNode extends Atom2 {


    public int value;

    public Atom2 inner;

    public ScopedStateNode(int value, Atom2 inner) {
        this.value = value;
        this.inner = inner;
    }

    @Override
    public Box evaluate(RenderContext context) {
        int prevState = context.getCurrentState();
        // The previous state is put back afterwards, so nodes evaluated later see the enclosing
        // state.
        context.setCurrentState(value);
        Box box = inner.evaluate(context);
        context.setCurrentState(prevState);
        return box;
    }

}
