package unnamed;

import java.util.Locale;

/**
 * Reads a Content-Type header value ("text/html; charset=UTF-8"): the MIME type before the first
 * ';' and the charset parameter.
 */
public class ContentTypeParser {

    /** The MIME type in lower case, or null for an empty value. */
    public static String parseMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int end = contentType.indexOf(';');
        String mimeType = (end < 0 ? contentType : contentType.substring(0, end)).trim();
        return mimeType.isEmpty() ? null : mimeType.toLowerCase(Locale.US);
    }

    /** The charset parameter without quotes, or null when there is none. */
    public static String parseCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (eq > 0 && "charset".equalsIgnoreCase(part.substring(0, eq).trim())) {
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }
}
