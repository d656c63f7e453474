/*
 * Holds a name, regex pattern and replacement, all initially null.
 */
package unnamed;

import java.util.regex.Pattern;

public class TextPattern {
    public String name = null;
    public Pattern pattern = null;
    public String replacement = null;
}
