/*
 * Empty final class whose one shared object is created when the class is initialized.
 */
package unnamed;

public final class DefaultInstance {

    public static final DefaultInstance INSTANCE = new DefaultInstance();

}
