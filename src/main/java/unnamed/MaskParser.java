/*
 * Reads one mask object from Lottie animation JSON into a Mask, taking the mode, shape path,
 * opacity and inverted flag from their keys and skipping any other key. The reader must be
 * positioned at the object's start, and it is left just after the object.
 */
package unnamed;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.parser.AnimatableValueParser;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

public class MaskParser {

    public static Mask parseMask(JsonReader jsonReader, LottieComposition composition) throws IOException {
        // Any of these keys can be missing. The Mask is then built with null for mode, path or
        // opacity, and with false for inverted.
        Mask.MaskMode maskMode = null;
        AnimatableShapeValue maskPath = null;
        AnimatableIntegerValue opacity = null;
        boolean inverted = false;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            switch (jsonReader.nextName()) {
                case "mode":
                    String mode = jsonReader.nextString();
                    // Mode is a one-letter code. Any other value falls back to add, with a log
                    // warning.
                    switch (mode) {
                        case "a":
                            maskMode = Mask.MaskMode.MASK_MODE_ADD;
                            break;
                        case "s":
                            maskMode = Mask.MaskMode.MASK_MODE_SUBTRACT;
                            break;
                        // The intersect mode is still stored as such. The warning goes into the
                        // composition, so code reading the composition can see it.
                        case "i":
                            composition.addWarning("Animation contains intersect masks. They are not supported but will be treated like add masks.");
                            maskMode = Mask.MaskMode.MASK_MODE_INTERSECT;
                            break;
                        case "n":
                            maskMode = Mask.MaskMode.MASK_MODE_NONE;
                            break;
                        default:
                            Logger3.warning("Unknown mask mode " + mode + ". Defaulting to Add.");
                            maskMode = Mask.MaskMode.MASK_MODE_ADD;
                    }
                    break;
                case "pt":
                    maskPath = AnimatableValueParser.parseShapeData(jsonReader, composition);
                    break;
                case "o":
                    opacity = AnimatableValueParser.parseInteger(jsonReader, composition);
                    break;
                case "inv":
                    inverted = jsonReader.nextBoolean();
                    break;
                default:
                    // Skipping unknown values keeps the reader in step with the JSON structure.
                    jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return new Mask(maskMode, maskPath, opacity, inverted);
    }
}
