package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Map;

import org.scilab.forge.jlatexmath.InvalidSymbolTypeException;
import org.scilab.forge.jlatexmath.ResourceParseException;
import org.scilab.forge.jlatexmath.SymbolMappingNotFoundException;
import org.scilab.forge.jlatexmath.SymbolNotFoundException;
import org.scilab.forge.jlatexmath.TeXFont;

public class SymbolType extends Atom3 {

    /**
     * Filled once at class load from SymbolMapParser's no-argument constructor. register and
     * loadSymbols later add entries by name or overwrite existing ones.
     */
    public static Map<String, SymbolType> registry = new SymbolMapParser().b();

    /**
     * The set of valid symbol types.
     */
    public static BitSet validTypes;
    static {
        // Accepted type values are 0 to 6 and 10. Only the copy constructor checks against this
        // set.
        validTypes = new BitSet(16);
        validTypes.set(0);
        validTypes.set(1);
        validTypes.set(2);
        validTypes.set(3);
        validTypes.set(4);
        validTypes.set(5);
        validTypes.set(6);
        validTypes.set(10);
    }

    /**
     * The TeX-unicode name of this symbol.
     */
    public final String name;

    /**
     * Should this symbol be rendered as part of a text span?
     */
    public final boolean text;

    /**
     * Variant of this symbol to be rendered
     */
    public char variant;

    /**
     * This constructor accepts any type without consulting validTypes. For type 1, b is also set
     * to 0.
     */
    public SymbolType(String name, int type, boolean text) {
        this.name = name;
        this.a = type;
        if (type == 1) {
            b = 0;
        }
        this.text = text;
    }

    /**
     * Creates a new symbol based on an existing Symbol, but with a new type.
     * @param symbol an existing symbol
     * @param type the new type
     * @exception InvalidSymbolTypeException if an invalid type is used.
     */
    public SymbolType(SymbolType symbol, int type) throws InvalidSymbolTypeException {
        if (!validTypes.get(type)) {
            throw new InvalidSymbolTypeException("The symbol type was not valid! "
                    + "Use one of the symbol type constants from the class 'TeXConstants'.");
        }
        // variant is not copied from symbol, so the new symbol starts with variant 0.
        this.name = symbol.name;
        this.a = type;
        if (type == 1) {
            b = 0;
        }
        this.text = symbol.text;
    }

    public static void register(SymbolType symbol) {
        // A symbol whose name is already registered replaces the earlier one.
        registry.put(symbol.name, symbol);
    }

    /**
     * Loads symbols from an input stream and adds them to the registry.
     * @param is the input stream which represents the symbol map
     * @param filename the input filename to display on an error
     */
    public static void loadSymbols(InputStream is, String filename) {
        SymbolMapParser parser = new SymbolMapParser(is, filename);
        registry.putAll(parser.b());
    }

    /**
     * Loads symbols from an external file
     * @param filename the name of the filename to load
     */
    public static void loadSymbolsFromFile(String filename) {
        InputStream is;
        try {
            is = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            // The checked FileNotFoundException is rethrown as ResourceParseException, so callers
            // need no throws clause.
            throw new ResourceParseException(filename, e);
        }
        loadSymbols(is, filename);
    }

    /**
     * Returns the symbol corresponding to the given TeX name.
     * @param name the name of the symbol
     * @return the corresponding symbol object
     */
    public static SymbolType getSymbol(String name) throws SymbolNotFoundException {
        Object obj = registry.get(name);
        if (obj == null) {
            throw new SymbolNotFoundException(name);
        }
        return (SymbolType) obj;
    }

    @Override
    public Box createBox(RenderContext _env) {
        TeXFont tf = _env.n();
        int style = _env.m();
        CharInfo2 ci = tf.getChar(name, style);
        Box b = new GlyphBox(ci);
        // A variant applies only when _env.k() holds and the variant is a lowercase letter. Its
        // uppercase form indexes CommandTable.t, and the glyph is drawn at 0.8 of its size in both
        // directions. A missing mapping keeps the plain glyph.
        if (_env.k() && variant != 0 && Character.isLowerCase(variant)) {
            //try to get the variant if it exists
            try {
                b = new ScaledBox(new GlyphBox(tf.getChar(CommandTable.t[Character.toUpperCase(variant)],
                        style)), 0.8, 0.8);
            } catch (SymbolMappingNotFoundException ignored) {
            }
        }
        // For type 1, the box built above, variant included, is replaced by a fresh GlyphBox.
        if (a == 1) {
            // Only styles below 2 move to the next larger glyph.
            if (style < 2 && tf.hasNextLarger(ci)){
                ci = tf.getNextLarger(ci, style);
            }
            b = new GlyphBox(ci);
            // Example: with b.i() = 6, b.g() = 2 and an axis height of 2.5, delta = -(6 + 2) / 2 -
            // 2.5 = -6.5.
            float delta = -(b.i() + b.g()) / 2
                    - _env.n().getAxisHeight(_env.m());
            b.s(delta);
            float italic = ci.g();
            HorizontalBox hb = new HorizontalBox(b);
            // An italic value at or below 1e-7 counts as zero and adds no kern.
            if (italic > 1e-07F){
                hb.b(new KernBox(italic, 0, 0, 0));
            }
            return hb;
        }
        return b;
    }

    /**
     * Returns the character info of this symbol in the given font at style 0.
     */
    @Override
    public CharInfo createMetrics(TeXFont tf) {
        CharInfo2 ci = tf.getChar(this.name, 0);
        return ci.b();
    }

    /**
     * Returns the visual name of this symbol.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the chosen variant of this symbol.
     */
    public char getVariant() {
        return variant;
    }

    /**
     * Returns true if this symbol is rendered as character of a text span.
     */
    public boolean isText() {
        return text;
    }

    /**
     * Sets the variant, which is supposed to be used for rendering
     */
    public SymbolType setVariant(char variant) {
        this.variant = variant;
        
        return this;
    }
}
