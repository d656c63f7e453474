/*
 * Supplies a transform box whose four dimensions are all zero, whatever render context is passed
 * in.
 */
package unnamed;

public class DefaultTransformProvider extends Atom2 {
    @Override
    public Box getTransform(RenderContext env) {
        return new KernBox(0.0F, 0.0F, 0.0F, 0.0F);
    }
}
