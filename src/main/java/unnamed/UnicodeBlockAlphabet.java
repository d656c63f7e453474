/*
 * Registers Greek or Cyrillic alphabet support with the LaTeX renderer by wrapping an array of
 * Unicode blocks. getPackage picks the matching alphabet object, and the font file name is read
 * from that choice.
 */
package unnamed;

import org.scilab.forge.jlatexmath.AlphabetRegistration;
import org.scilab.forge.jlatexmath.AlphabetRegistrationException;

public class UnicodeBlockAlphabet implements AlphabetRegistration {

    public Character.UnicodeBlock[] unicodeBlocks;

    public AlphabetRegistration fontRegistration;

    public UnicodeBlockAlphabet(final Character.UnicodeBlock[] unicodeBlocks)
    {
        this.unicodeBlocks = unicodeBlocks;
    }

    // You must call this method to register your alphabet.
    public static void register(final Character.UnicodeBlock[] unicodeBlocks)
    {
        bx2.m(new UnicodeBlockAlphabet(unicodeBlocks));
    }

    @Override
    public Object getPackage() throws AlphabetRegistrationException {
        // The comparison is by array identity, not contents, so only the JLM_GREEK or JLM_CYRILLIC
        // arrays themselves match. fontRegistration starts null, so getPackage must succeed before
        // getTeXFontFileName is called.
        if (unicodeBlocks == JLM_GREEK) {
            fontRegistration = new GreekAlphabet();
        } else if (unicodeBlocks == JLM_CYRILLIC) {
            fontRegistration = new CyrillicAlphabet();
        } else {
            throw new AlphabetRegistrationException("Invalid Unicode Block");
        }

        return fontRegistration;
    }

    @Override
    public String getTeXFontFileName()
    {
        return fontRegistration.getTeXFontFileName();
    }

    @Override
    public Character.UnicodeBlock[] getUnicodeBlock() {
        return unicodeBlocks;
    }
}
