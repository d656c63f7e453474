/*
 * Tracks whether the app is in the background by writing two boolean flags through the inherited
 * helper: one for partial background and one for full background.
 */
package unnamed;

public class BackgroundTracker extends BaseComponent {
    public void onBackgroundChanged(boolean inBackground){
        helper.putBoolean("isInBackground",inBackground);
    }
    public void onFullBackgroundChanged(boolean inBackground){
        helper.putBoolean("isFullInBackground",inBackground);
    }
}
