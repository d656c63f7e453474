package android.alibaba.track.base.callback.business;

/**
 * Gives the spm B id registered for a page name.
 */
public interface ISPMIdCallback {
    String getSPMId(String pageName);
}
