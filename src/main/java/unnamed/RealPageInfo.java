package unnamed;

/**
 * A tracked page name split in two: the name that was tracked and the real page it was shown on.
 */
public class RealPageInfo {
    public final String realPageName;
    public final String pageName;

    public RealPageInfo(String realPageName, String pageName) {
        this.realPageName = realPageName;
        this.pageName = pageName;
    }
}
