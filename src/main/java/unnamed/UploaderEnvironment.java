/*
 * Holds an int code and four strings, all final and each set once in a constructor. The shorter
 * constructor fills extra with an empty string, so both constructors leave every string field
 * non-null as long as callers keep to the non-null arguments.
 */
package unnamed;

import androidx.annotation.NonNull;

/**
 * Immutable uploader environment record (environment, app key, host, address) whose strings are
 * all declared non-null.
 */
public class UploaderEnvironment {
    public final int code;
    public final String title;
    public final String message;
    public final String detail;
    public final String extra;

    public UploaderEnvironment(int code, @NonNull String title, @NonNull String message,
                      @NonNull String detail, @NonNull String extra) {
        this.code = code;
        this.title = title;
        this.message = message;
        this.detail = detail;
        this.extra = extra;
    }

    public UploaderEnvironment(int code, @NonNull String title, @NonNull String message,
                      @NonNull String detail) {
        this.code = code;
        this.title = title;
        this.message = message;
        this.detail = detail;
        this.extra = "";
    }

}
