/*
 * Mutable holder for one boolean flag, false until set.
 */
package unnamed;

public class SmartLockState {
    public boolean signInNeedSmartLockRecord=false;
}
