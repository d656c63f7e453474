package unnamed;

/** The page a performance or tracking record is about, known by its name. */
public class PageInfo {
    private final String pageName;

    public PageInfo(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }
}
