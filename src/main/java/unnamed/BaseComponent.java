/*
 * Each subclass instance gets helper from AppPreferencesImpl.getInstance() at construction.
 */
package unnamed;

public abstract class BaseComponent {

    public final AppPreferencesImpl helper;

    public BaseComponent() {
        this.helper = AppPreferencesImpl.getInstance();
    }
}
