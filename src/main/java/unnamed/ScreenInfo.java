package unnamed;

/** Screen size in pixels and dp with its density; all zero when the screen could not be read. */
public class ScreenInfo {
    public float density;
    public int widthPixels;
    public int widthDp;
    public int heightPixels;
    public int heightDp;
}
