/*
 * Result code with optional TreatmentResult data; code 0 means success, and the shared FAILED
 * instance carries -1.
 */
package unnamed;

public class OperationResult {

    public static final OperationResult FAILED = new OperationResult(-1);

    public int code;

    public TreatmentResult data;

    public OperationResult(int pCode) {
        code = pCode;
    }

    public boolean isSuccess() {
        return this.code == 0;
    }
}
