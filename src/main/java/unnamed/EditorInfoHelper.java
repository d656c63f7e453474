/*
 * Copies the given MIME type array onto the editor info's contentMimeTypes field.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;

public final class EditorInfoHelper {

    public static void setContentMimeTypes(EditorInfo editorInfo,
            String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
