/*
 * Reads one shape group from Lottie JSON: keys nm, hd and it fill the name, hidden flag and item
 * list, other keys fall to the default branch, and the collected values build a
 * ContainerShapeGroup.
 */
package unnamed;

import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShapeGroupParser {
    public static final JsonReader.a NAMES = JsonReader.a.a(
            "nm",
            "hd",
            "it"
    );

    public static ContainerShapeGroup parseShapeGroup(
            JsonReader reader,
            LottieComposition composition) throws IOException {
        // Absent keys leave the name null, hidden false and the item list empty.
        String name = null;
        boolean hidden = false;
        List<ContentModel> items = new ArrayList<>();

        while (reader.f()) {
            // Case numbers follow the order of NAMES, so nm is 0, hd is 1 and it is 2.
            switch (reader.o(NAMES)) {
                case 0:
                    name = reader.k();
                    break;
                case 1:
                    hidden = reader.g();
                    break;
                case 2:
                    reader.b();
                    while (reader.f()) {
                        ContentModel item = ContentModelParser.a(reader, composition);
                        if (item != null) {
                            items.add(item);
                        }
                    }
                    reader.d();
                    break;
                default:
                    reader.q();
            }
        }

        return new ContainerShapeGroup(name, items, hidden);
    }
}
