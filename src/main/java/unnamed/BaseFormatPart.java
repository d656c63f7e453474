package unnamed;

/** A decoded part of a barcode's data, known by its position (order) in the decoded stream. */
public abstract class BaseFormatPart {
    public final int order;

    public BaseFormatPart(int order) {
        this.order = order;
    }
}
