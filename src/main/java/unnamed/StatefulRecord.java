/*
 * Holds a name, a tag and an integer state that starts at 0; isActive is true only when state
 * equals STATE_ACTIVE (1), and setState stores any value and always returns true.
 */
package unnamed;

public class StatefulRecord {
    public static final int STATE_ACTIVE = 1;
    public int state = 0;
    public String name;
    public String tag;

    public StatefulRecord(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public boolean setState(int newState) {
        state = newState;
        return true;
    }

    public void reset() {
    }

    public Marker2 createStatus(StatusInfo statusInfo) {
        return null;
    }

    public boolean isActive() {
        return state == STATE_ACTIVE;
    }

    public class Marker2 {
        public boolean done = false;
        public int index = -1;
    }

}
