/*
 * Lays out a row of child atoms side by side as one HorizontalBox. createBox walks the children in
 * order, skips non-printing atoms, splices unwrapped nested rows into the list, retypes atoms
 * through applyKerning, merges adjacent character symbols into ligatures, and inserts spacing and
 * kerning boxes between neighbours. The previousAtom field carries the last non-kern atom from one
 * step to the next. A parent can seed it through setPreviousAtom, and createBox clears it on
 * return. The row's left and right kinds come from its first and last children.
 */
package unnamed;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.scilab.forge.jlatexmath.Row;
import org.scilab.forge.jlatexmath.SpaceAtom;
import org.scilab.forge.jlatexmath.TeXFont;

public class AtomRow extends Atom2 implements Row {

    // right types of the previous atom after which an atom of left type 2 becomes type 0
    public static BitSet NO_KERN_BEFORE_TYPES = new BitSet(16);
    static {
        NO_KERN_BEFORE_TYPES.set(2);
        NO_KERN_BEFORE_TYPES.set(1);
        NO_KERN_BEFORE_TYPES.set(3);
        NO_KERN_BEFORE_TYPES.set(4);
        NO_KERN_BEFORE_TYPES.set(6);
    }

    // types of the following atom that are checked for ligatures and kerning
    public static BitSet LIGATURE_TYPES = new BitSet(16);
    static {
        LIGATURE_TYPES.set(0);
        LIGATURE_TYPES.set(1);
        LIGATURE_TYPES.set(2);
        LIGATURE_TYPES.set(3);
        LIGATURE_TYPES.set(4);
        LIGATURE_TYPES.set(5);
        LIGATURE_TYPES.set(6);
    }

    /**
     * Atoms in display order. createBox may rewrite this list when it splices in nested rows, so
     * after layout the order can differ from the order in which atoms were added.
     */
    public LinkedList<Atom2> children = new LinkedList<Atom2>();

    public boolean inlined = false;

    /**
     * Last non-kern atom seen during createBox. Outside a layout pass it is null unless set
     * through setPreviousAtom.
     */
    public SpacingState previousAtom = null;

    public AtomRow() {
        super();
    }

    /**
     * An AtomRow argument is flattened: its children are copied into this list, so both rows share
     * the atoms but not the list. A null argument gives an empty row.
     */
    public AtomRow(Atom2 at) {
        if (at != null) {
            if (at instanceof AtomRow) {
                children.addAll(((AtomRow) at).children);
            } else {
                children.add(at);
            }
        }
    }

    @Override
    public Box createBox(RenderContext env) {
        TeXFont texFont = env.getTeXFont();
        HorizontalBox hb = new HorizontalBox(env.getColor(), env.getBackground());

        env.reset();
        ListIterator<Atom2> it = children.listIterator();
        // One-based position of the current atom in children, kept so that a wrapper can be
        // replaced at index - 1.
        int index = 0;
        Atom2 nextAt;
        Atom2 at;

        while (it.hasNext()) {
            at = it.next();
            index++;
            boolean flagStyle = false;
            // Runs of non-printing atoms are skipped but remembered in flagStyle, which puts a
            // break position before the next printed box. If the row ends in such an atom, that
            // atom is laid out itself.
            while (at instanceof NonPrintingAtom) {
                if (!flagStyle) flagStyle = true;
                if (!it.hasNext()) break;
                at = it.next();
                index++;
            }

            if (at instanceof WrapperAtom) {
                WrapperAtom o = ((WrapperAtom) at);
                if (o.shouldUnwrap()) {
                    at = o.getContent();
                    if (at instanceof AtomRow) {
                        // splice the nested row's atoms in place of the wrapper
                        children.remove(index - 1);
                        children.addAll(index - 1, ((AtomRow) at).children);
                        // A fresh iterator is needed because the list was changed behind the old
                        // one, which would fail on its next use. next() then returns the first
                        // spliced atom.
                        it = children.listIterator(index - 1);
                        at = it.next();
                    }
                }
            }

            SpacingState atom = new SpacingState(at);

            nextAt = null;
            // Peeks at the following atom without consuming it, so that applyKerning can see its
            // left kind.
            if (it.hasNext()) {
                nextAt = it.next();
                it.previous();
            }
            applyKerning(atom, previousAtom, nextAt);

            float kern = 0;
            // Each ligature found consumes the following atom, and the loop then tests again with
            // the merged atom. When no ligature exists, the kern for the pair is kept and added
            // after this atom's box.
            while (it.hasNext() && atom.getRightType() == 0 && atom.isCharSymbol()) {
                // consider ligature creation
                nextAt = it.next();
                if (nextAt instanceof Atom3 && LIGATURE_TYPES.get(nextAt.getLeftKind())) {
                    atom.markAsTextSymbol();
                    CharInfo c1 = atom.getCharFont(texFont);
                    CharInfo c2 = ((Atom3) nextAt).getCharFont(texFont);
                    CharInfo li = texFont.getLigature(c1, c2);
                    if (li == null) {
                        kern = texFont.getKern(c1, c2, env.getSize());
                        // no ligature, moving to next element
                        it.previous();
                        break;
                    }
                    atom.changeAtom(new LigatureAtom(li));
                    index++;
                } else {
                    // no ligature, moving to next element
                    it.previous();
                    break;
                }
            }
            // Spacing comes from the previous right type and this left type. It is skipped while
            // the iterator sits on the first child, and when either neighbour is a kern atom.
            if (it.previousIndex() != 0 && previousAtom != null && !previousAtom.isKern() && !atom.isKern()) {
                Box kernBox = KernHelper.get(previousAtom.getRightType(), atom.getLeftType(), env);
                hb.add(kernBox);
            }
            atom.setPreviousAtom(previousAtom);
            Box box = atom.createBox(env);

            if (atom.isTextSymbol() && box instanceof GlyphBox)
                ((GlyphBox) box).flushPendingOffset();

            // The break position is the index the box is about to take, so a line may break just
            // before it.
            if (flagStyle || at instanceof CharAtom && Character.isDigit(((CharAtom) at).getCharacter())) {
                hb.addBreakPosition(hb.children.size());
            }
            hb.add(box);
            env.setLastFontId(box.getLastFontId());
            if (Math.abs(kern) > 1E-7F) {
                hb.add(new KernBox(kern, 0, 0, 0));
            }
            // Kern atoms are not remembered, so spacing around a kern is computed between the
            // atoms on either side of it.
            if (!atom.isKern()) {
                previousAtom = atom;
            }
        }
        // Cleared so that a later layout of the same row does not start from this pass's last
        // atom.
        previousAtom = null;
        return hb;
    }

    @Override
    public int getLeftKind() {
        // An empty row reports kind 0 on both sides.
        if (children.size() == 0) return 0;
        Atom2 at = children.get(0);
        return at.getLeftKind();
    }

    @Override
    public int getRightKind() {
        if (children.size() == 0) return 0;
        Atom2 at = children.get(children.size() - 1);
        return at.getRightKind();
    }

    public final void addAtom(Atom2 at) {
        if (at != null) {
            children.add(at);
        }
    }

    /**
     * Example: an atom with left type 2 after a previous right type 5, with a next atom present,
     * passes the first test. If its right type is also 2 and the next left kind is 3, the second
     * test sets it to type 0.
     */
    public final void applyKerning(SpacingState atom, SpacingState previousAtom, Atom2 nextAt) {
        // an atom of left type 2 becomes type 0 when there is no previous atom, the previous atom's
        // right type is in NO_KERN_BEFORE_TYPES, or there is no next atom
        if (atom.getLeftType() == 2 && (previousAtom == null || NO_KERN_BEFORE_TYPES.get(previousAtom.getRightType())
                || nextAt == null)) {
            atom.setType(0);
            return;
        }
        // an atom of right type 2 becomes type 0 when the next atom is of type 3, 5 or 6
        if (nextAt != null && atom.getRightType() == 2) {
            int c = nextAt.getLeftKind();
            if (c == 3 || c == 5 || c == 6) {
                atom.setType(0);
            }
        }
    }

    public Atom2 removeLastAtom() {
        // Never returns null: an empty row yields a new SpaceAtom instead.
        if (children.size() == 0) return new SpaceAtom(3, 0f, 0f, 0f);
        return children.removeLast();
    }

    @Override
    public void setPreviousAtom(SpacingState previousAtom) {
        this.previousAtom = previousAtom;
    }

}
