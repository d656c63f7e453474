package unnamed;

import org.scilab.forge.jlatexmath.SpaceAtom;

public class ImaginaryUnitAtom extends Atom2 {

    public boolean uppercase;

    public ImaginaryUnitAtom(boolean uppercase) {
        this.uppercase = uppercase;
    }

    @Override
    public Box createBox(RenderContext env) {
        Char c1 = env.getFont().getChar(uppercase ? 'I' : 'i',"mathnormal",  env.getStyle());
        Char c2 = env.getFont().getChar(uppercase ? 'J' : 'j',"mathnormal",  env.getStyle());
        final HorizontalBox hbox = new HorizontalBox(new GlyphBox(c1));

        // A width of -0.065 pulls the second glyph left, narrowing the gap between the two
        // letters.
        SpaceAtom kern = new SpaceAtom(0, -0.065f, 0, 0);
        Box kernBox = kern.b(env);
        hbox.add(kernBox);

        hbox.add(new GlyphBox(c2));
        return hbox;
    }

}
