/*
 * Carries the outcome of a call into a module; toString prints module, modulePoint, arg, success
 * and errorCode, leaving detail out.
 */
package unnamed;

public class ModuleCallResult {
    public String detail;
    public String module;
    public String modulePoint;
    public String arg;
    public boolean success;
    public String errorCode;

    @Override
    public String toString() {
        return new StringBuilder(64).append("[module:").append(this.module).append(" modulePoint:").append(this.modulePoint).append(" arg:").append(this.arg).append(" isSuccess:").append(this.success).append(" errorCode:").append(this.errorCode).append("]").toString();
    }
}
