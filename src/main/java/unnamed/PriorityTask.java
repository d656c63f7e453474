/*
 * Subclasses inherit a fixed priority of 9.
 */
package unnamed;

public abstract class PriorityTask extends BarcodeRowWriter {
    @Override
    public int getPriority() {
        return 9;
    }

}
