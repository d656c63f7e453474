/*
 * Parses Lottie text animator JSON: parseAnimators scans an object and sends the value under key
 * "a" to parseTextProperties, which fills fill color, stroke color, stroke width and tracking from
 * keys "fc", "sc", "sw" and "t" into a TextProperties.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

public class TextAnimatorParser {

  public static final JsonReader.a ANIMATORS_KEY = JsonReader.a.a("a");

  public static final JsonReader.a TEXT_PROPERTY_KEYS = JsonReader.a.a(
      "fc", "sc", "sw", "t");

  public static TextProperties parseAnimators(JsonReader reader, a45 composition) throws IOException {
    reader.c();
    TextProperties animator = null;
    while (reader.f()) {
      switch (reader.o(ANIMATORS_KEY)) {
        case 0:
          animator = parseTextProperties(reader, composition);
          break;
        default:
          reader.p();
          reader.q();
          break;
      }
    }
    reader.e();
    // With no "a" key the caller still gets a TextProperties, with all four parts null; if "a"
    // repeats, the last one read wins.
    if (animator == null) {
      return new TextProperties(null, null, null, null);
    }
    return animator;
  }

  public static TextProperties parseTextProperties(
      JsonReader reader, a45 composition) throws IOException {
    reader.c();
    IntegerKeyframeAnimator color = null;
    IntegerKeyframeAnimator strokeColor = null;
    pb0 strokeWidth = null;
    pb0 tracking = null;
    while (reader.f()) {
      // Case numbers follow the name order in TEXT_PROPERTY_KEYS, so reordering that list changes
      // which field each value fills.
      switch (reader.o(TEXT_PROPERTY_KEYS)) {
        case 0: // fill color
          color = com.airbnb.lottie.parser.a.c(reader, composition);
          break;
        case 1: // stroke color
          strokeColor = com.airbnb.lottie.parser.a.c(reader, composition);
          break;
        case 2: // stroke width
          strokeWidth = com.airbnb.lottie.parser.a.e(reader, composition);
          break;
        case 3: // tracking
          tracking = com.airbnb.lottie.parser.a.e(reader, composition);
          break;
        default:
          reader.p();
          reader.q();
      }
    }
    reader.e();
    // Any property absent from the JSON stays null in the result.
    return new TextProperties(color, strokeColor, strokeWidth, tracking);
  }

}
