/*
 * An Atom2 node that holds start, end, content, enabled and index values but returns no box when
 * laid out.
 */
package unnamed;

public class PlaceholderNode extends Atom2
{
    public int start;
    public int end;
    public Atom2 content;
    public boolean enabled;
    public int index;
    
    public PlaceholderNode(final String s, final String s2) {
        this.enabled = true;
        // -1 marks that no index is assigned; init runs after these defaults are set.
        this.index = -1;
        this.init();
    }
    
    @Override
    public Box b(final RenderContext renderContext) {
        return null;
    }
    
    public void init() {
    }
}
