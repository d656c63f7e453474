package unnamed;

/**
 * Whether web views made now send their requests through the app's own network library (on only
 * while a page of the app's network domains builds its view).
 */
public class NetworkLibSwitch {
    private static volatile boolean on;

    public static void switchOn() {
        on = true;
    }

    public static void switchOff() {
        on = false;
    }

    public static boolean isOn() {
        return on;
    }
}
