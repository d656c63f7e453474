/*
 * Pairs a boolean flag with an arbitrary payload object. Both fields are public and mutable, and
 * the one-argument constructor leaves the payload null.
 */
package unnamed;

public class FlaggedPayload {
    public boolean flag;
    public Object payload;

    public FlaggedPayload(boolean flag, Object payload) {
        this.flag = flag;
        this.payload = payload;
    }

    public FlaggedPayload(boolean flag) {
        this.flag = flag;
        this.payload = null;
    }
}
