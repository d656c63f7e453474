/*
 * Reads shape keyframes from a JSON reader through the library parser g.c, scaling by
 * ScreenUtils.dpScale(), and wraps them with the composition in a ShapeValue.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

/**
 * """ 動畫形狀解析 """
 */
public class AnimatableShapeParser {

    public static ShapeValue parse(
            JsonReader reader, a45 composition) throws IOException {
        // True only when reader.m() yields BEGIN_OBJECT, and the flag is passed on to g.c.
        boolean isClosed = reader.m() == JsonReader.Token.BEGIN_OBJECT;
        final KeyframeList keyframes =
                com.airbnb.lottie.parser.g.c(reader, composition, ScreenUtils.dpScale(), com.airbnb.lottie.parser.i.a, isClosed, false);

        return new ShapeValue(composition, keyframes);
    }
}
