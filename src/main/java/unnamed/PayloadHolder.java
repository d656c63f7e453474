/*
 * A mutable holder for a string and two byte arrays. The getters and setters store and return the
 * same array references, without copying.
 */
package unnamed;

public class PayloadHolder {

    public String value;
    public byte[] data;
    public byte[] hash;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
