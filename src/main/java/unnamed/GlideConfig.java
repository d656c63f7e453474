package unnamed;

/**
 * Which image engine the picker pages load thumbnails with. Glide is the one image engine of this
 * build (the Phenix loader also hands its loads to Glide), so every page uses it.
 */
public class GlideConfig {

    public static boolean useGlide(String sourcePage) {
        return true;
    }
}
