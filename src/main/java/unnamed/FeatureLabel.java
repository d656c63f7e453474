package unnamed;

/** One piece of a feature's label text; type "bold" draws it accented. */
public class FeatureLabel {
    public String label;
    public String type;
}
