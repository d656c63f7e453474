package unnamed;

/** An entry with a label and a kind; LabeledEntry is the kind-1 entry. */
public class BaseEntry {
    public final String label;
    public final int kind;

    public BaseEntry(String label, int kind) {
        this.label = label;
        this.kind = kind;
    }
}
