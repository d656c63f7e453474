package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV tables: the first line is the header, every later non-empty line a row. Fields are
 * split at commas; a field in double quotes may hold commas, and "" inside it stands for one quote.
 */
public final class CsvFiles {

    private CsvFiles() {
    }

    public static boolean isSupportedFile(String filename) {
        return filename != null && filename.toLowerCase().endsWith(".csv");
    }

    /** The header fields, or null for an empty file. Closes the stream. */
    public static String[] readHeader(InputStream in) throws IOException {
        List<String[]> lines = readLines(in, 1);
        return lines.isEmpty() ? null : lines.get(0);
    }

    /** The rows after the header. Closes the stream. */
    public static List<String[]> readRows(InputStream in) throws IOException {
        List<String[]> lines = readLines(in, Integer.MAX_VALUE);
        if (!lines.isEmpty()) {
            lines.remove(0);
        }
        return lines;
    }

    private static List<String[]> readLines(InputStream in, int max) throws IOException {
        List<String[]> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while (result.size() < max && (line = reader.readLine()) != null) {
                if (result.isEmpty() && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.length() > 0) {
                    result.add(split(line));
                }
            }
        }
        return result;
    }

    private static String[] split(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
