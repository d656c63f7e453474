/*
 * Builds a Lottie ShapeTrimPath from one JSON object by looping over its properties in any order.
 * Start, end and offset are parsed as animatable floats. Any field that is absent stays null, or
 * false in the case of hidden.
 */
package unnamed;

import com.airbnb.lottie.model.content.ShapeTrimPath;
import com.airbnb.lottie.parser.AnimatableValueParser;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

public class ShapeTrimPathParser {

  /**
   * The index order here is the case order in parse: s start, e end, o offset, nm name, m type id,
   * hd hidden.
   */
  public static final JsonReader.Options PROPERTY_NAMES = JsonReader.Options.of(
      "s", "e", "o", "nm", "m", "hd");

  public static ShapeTrimPath parse(JsonReader reader, LottieComposition composition)
      throws IOException {
    String name = null;
    ShapeTrimPath.Type type = null;
    AnimatableFloatValue start = null;
    AnimatableFloatValue end = null;
    AnimatableFloatValue offset = null;
    boolean hidden = false;

    while (reader.f()) {
      switch (reader.o(PROPERTY_NAMES)) {
        case 0:
          start = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 1:
          end = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 2:
          offset = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 3:
          name = reader.k();
          break;
        case 4:
          type = ShapeTrimPath.Type.forId(reader.i());
          break;
        case 5:
          hidden = reader.g();
          break;
        // Index values outside 0 to 5 land here.
        default:
          reader.q();
      }
    }

    return new ShapeTrimPath(name, type, start, end, offset, hidden);
  }
}
