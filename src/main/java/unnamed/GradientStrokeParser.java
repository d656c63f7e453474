/*
 * Reads one gradient stroke shape object from a Lottie JSON stream and builds a GradientStroke
 * from it. The caller must already be inside the shape object, since the method never opens or
 * closes it; the loop consumes keys until the object ends, matching each against SHAPE_KEYS and
 * dispatching on the matched index. Animated values are parsed by AnimatableValueParser, and dash
 * entries also flag the composition as having a dash pattern.
 */
package unnamed;

import com.airbnb.lottie.model.content.GradientType;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GradientStrokeParser {

    /**
     * Option indexes drive the switch below: nm is 0 and d is 11, so reordering these strings
     * changes which case handles each key.
     */
    public static final JsonReader.Options SHAPE_KEYS = JsonReader.Options.of(
            "nm", "g", "o", "t", "s", "e", "w", "lc", "lj", "ml", "hd", "d"
    );
    public static final JsonReader.Options PROPERTY_KEYS = JsonReader.Options.of("p", "k");
    public static final JsonReader.Options NAME_VALUE_KEYS = JsonReader.Options.of("n", "v");

    public static com.airbnb.lottie.model.content.GradientStroke parseGradientStroke(JsonReader reader, LottieComposition composition) throws IOException {
        String name = null;
        GradientType gradientType = null;
        AnimatableGradientColor color = null;
        AnimatableIntegerValue opacity = null;
        AnimatablePointValue startPoint = null;
        AnimatablePointValue endPoint = null;
        AnimatableFloatValue width = null;

        ShapeStroke.LineCapType capType = null;
        ShapeStroke.LineJoinType joinType = null;
        float miterLimit = 0f;

        AnimatableFloatValue offset = null;
        List<AnimatableFloatValue> lineDashPattern = new ArrayList<>();
        boolean hidden = false;

        while (reader.hasNext()) {
            // selectName returns -1 for a name not in the options and leaves it unread, which is
            // why the default branch skips both the name and its value.
            switch (reader.selectName(SHAPE_KEYS)) {
                case 0:
                    name = reader.nextString();
                    break;
                case 1:
                    // The gradient object holds its stop count under p and its colors under k; the
                    // count reaches parseGradientColor only if p is read before k, otherwise -1 is
                    // passed.
                    int numGradients = -1;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.selectName(PROPERTY_KEYS)) {
                            case 0:
                                numGradients = reader.nextInt();
                                break;
                            case 1:
                                color = com.airbnb.lottie.parser.AnimatableValueParser.parseGradientColor(reader, composition, numGradients);
                                break;
                            default:
                                reader.skipName();
                                reader.skipValue();
                        }
                    }
                    reader.endObject();
                    break;
                case 2:
                    opacity = com.airbnb.lottie.parser.AnimatableValueParser.parseInteger(reader, composition);
                    break;
                case 3:
                    // Type 1 selects LINEAR; any other number, such as 2, selects RADIAL.
                    gradientType = reader.nextInt() == 1 ? GradientType.LINEAR : GradientType.RADIAL;
                    break;
                case 4:
                    startPoint = com.airbnb.lottie.parser.AnimatableValueParser.parsePoint(reader, composition);
                    break;
                case 5:
                    endPoint = com.airbnb.lottie.parser.AnimatableValueParser.parsePoint(reader, composition);
                    break;
                case 6:
                    width = com.airbnb.lottie.parser.AnimatableValueParser.parseFloat(reader, composition);
                    break;
                case 7:
                    // Codes are 1-based: 1 maps to the first enum constant, 2 to the second, and a
                    // code outside the enum's range throws ArrayIndexOutOfBoundsException.
                    capType = ShapeStroke.LineCapType.values()[reader.nextInt() - 1];
                    break;
                case 8:
                    joinType = ShapeStroke.LineJoinType.values()[reader.nextInt() - 1];
                    break;
                case 9:
                    miterLimit = (float) reader.nextDouble();
                    break;
                case 10:
                    hidden = reader.nextBoolean();
                    break;
                case 11:
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String n = null;
                        AnimatableFloatValue val = null;
                        // Each dash entry is an object naming its role under n and holding its
                        // animated length under v.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.selectName(NAME_VALUE_KEYS)) {
                                case 0:
                                    n = reader.nextString();
                                    break;
                                case 1:
                                    val = com.airbnb.lottie.parser.AnimatableValueParser.parseFloat(reader, composition);
                                    break;
                                default:
                                    reader.skipName();
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // An entry named o becomes the dash offset, d and g entries are kept in
                        // order as pattern lengths, and entries with any other name are dropped.
                        if (n.equals("o")) {
                            offset = val;
                        } else if (n.equals("d") || n.equals("g")) {
                            composition.setHasDashPattern(true);
                            lineDashPattern.add(val);
                        }
                    }
                    reader.endArray();
                    // A single length is duplicated so the pattern forms a pair, e.g. one length
                    // of 5 becomes [5, 5].
                    if (lineDashPattern.size() == 1) {
                        lineDashPattern.add(lineDashPattern.get(0));
                    }
                    break;
                default:
                    reader.skipName();
                    reader.skipValue();
            }
        }

        // A stroke without o gets full opacity: one static keyframe holding 100.
        if (opacity == null) {
            opacity = new AnimatableIntegerValue(Collections.<Keyframe<Integer>>singletonList(new Keyframe<Integer>(100)));
        }

        // Other absent fields reach the constructor as null, with miterLimit 0 and hidden false.
        return new com.airbnb.lottie.model.content.GradientStroke(name, gradientType, color, opacity, startPoint, endPoint, width, capType, joinType, miterLimit, lineDashPattern, offset, hidden);
    }
}
