package unnamed;

public class TtModeInterceptor extends Atom2 {
    public Atom2 delegate;

    public TtModeInterceptor(Atom2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public Box intercept(RenderContext context) {
        // Run the delegate on a copy of the options with the tt flag set
        RenderContext newContext =
                context.withOptions(context.getOptions().copy());
        newContext.getOptions().setTt(true);
        Box result = delegate.intercept(newContext);
        newContext.getOptions().setTt(false);
        return result;
    }

}
