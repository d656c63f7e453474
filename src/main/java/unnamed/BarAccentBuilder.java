/*
 * Lays out the letter box, a kern and the bar box in one HBox. The bar is first shifted back by
 * its own advance and then boxed to the letter's width, so it overlaps the letter instead of
 * following it.
 */
package unnamed;

/**
 * Builds a 't' or 'T' with the bar glyph centred across it.
 */
public class BarAccentBuilder extends Atom2 {
    
    /**
     * When true the mathnormal 'T' is used, otherwise 't'.
     */
    public boolean uppercase;
    
    public BarAccentBuilder(boolean uppercase) {
        this.uppercase = uppercase;
    }

    @Override
    public Box createBox(RenderContext renderContext) {
        CharInfo2 barLetter = renderContext.getFont().getChar("bar", renderContext.getStyle());
        float advance = barLetter.getAdvance();
        
        Box letterBox = new GlyphBox(renderContext.getFont().getChar(uppercase ? 'T' : 't', "mathnormal", renderContext.getStyle()));
        Box barBox = new GlyphBox(barLetter);
        // A near-zero advance needs no backward shift, so the extra kern wrapper is skipped.
        if(Math.abs(advance) > 1E-7f)
        {
            HorizontalBox hb = new HorizontalBox(new KernBox(-advance, 0f, 0f, 0f));
            hb.append(barBox);
            barBox = hb;
        } 
        
        barBox = new HorizontalBox(barBox, letterBox.getWidth(), 2);
        HBox hbox = new HBox();
        hbox.append(letterBox);
        hbox.append(new KernBox(0f, letterBox.getHeight() * - 0.5f, 0f, 0f));
        hbox.append(barBox);
        return hbox;
    }
}
