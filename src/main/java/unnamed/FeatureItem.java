package unnamed;

import java.util.List;

/**
 * One feature row of a plan (or of the current subscription): its key, icon, level and the label
 * pieces it is drawn from (the first piece names it, the rest give its value).
 */
public class FeatureItem {
    public String key;
    public String icon;
    public int level;
    public List<FeatureLabel> labels;
}
