/*
 * Describes one entry the file chooser offers and carries it between Android components as a
 * Parcelable. Items made by of take their path, name and size from the file system and leave the
 * mime type null, so isImage and isVideo then decide by the name's extension. Equality and hashing
 * use the path alone, so collections treat two items for the same path as one even when their size
 * or name differ. writeToParcel and CREATOR must keep the same field order.
 */
package com.alibaba.im.common.model.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

/**
 * A file or folder offered by the file chooser: its local path, name, size and mime type. Two
 * items are the same when their paths are.
 */
public class FileChooserItem implements Parcelable {

    private String path;
    private String name;
    private long size;
    private String mimeType;
    private boolean file;

    public FileChooserItem() {
    }

    public FileChooserItem(String path, String name, long size, String mimeType, boolean file) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.mimeType = mimeType;
        this.file = file;
    }

    public static FileChooserItem of(File f) {
        // A folder, or a path that is not a regular file, gets size 0 and is marked as not a file.
        return new FileChooserItem(f.getAbsolutePath(), f.getName(), f.isFile() ? f.length() : 0, null, f.isFile());
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isFile() {
        return file;
    }

    /**
     * A known mime type decides alone; a null name without one gives "", which matches no image
     * ending.
     */
    public boolean isImage() {
        if (mimeType != null) {
            return mimeType.startsWith("image/");
        }
        // Lower-casing in the root locale keeps names such as "PHOTO.JPG" matching the same way in
        // every device language.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".gif") || lower.endsWith(".webp");
    }

    public boolean isVideo() {
        if (mimeType != null) {
            return mimeType.startsWith("video/");
        }
        String ext = getFileExt();
        return "mp4".equals(ext) || "3gp".equals(ext) || "mov".equals(ext) || "mkv".equals(ext)
                || "webm".equals(ext) || "avi".equals(ext);
    }

    /** The file name's extension in lower case, without the dot; "" when it has none. */
    public String getFileExt() {
        // For example, "a.tar.GZ" gives "gz", "notes." gives "" because the dot is last, and
        // ".bashrc" gives "bashrc" because a dot at index 0 still counts.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Size for display, e.g. "1.2 MB". */
    public String getFileSize() {
        // Needs the application context that SourcingBase holds to format the byte count in the
        // device's style.
        return Formatter.formatShortFileSize(SourcingBase.getInstance().getApplicationContext(), size);
    }

    public int getIconRes() {
        // Picks the icon by the file flag only, not by the file's kind.
        return file ? R.drawable.ic_file_chooser_file : R.drawable.ic_file_chooser_folder;
    }

    @Override
    public boolean equals(Object o) {
        // Uses the same field as hashCode, so equal items hash alike; two items with null paths
        // are equal.
        return o instanceof FileChooserItem && Objects.equals(path, ((FileChooserItem) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here is the order CREATOR reads back; the boolean goes as 1 or 0.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeInt(file ? 1 : 0);
    }

    public static final Creator<FileChooserItem> CREATOR = new Creator<FileChooserItem>() {
        @Override
        public FileChooserItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order:
            // path, name, size, mime type, flag.
            return new FileChooserItem(in.readString(), in.readString(), in.readLong(), in.readString(), in.readInt() == 1);
        }

        @Override
        public FileChooserItem[] newArray(int size) {
            return new FileChooserItem[size];
        }
    };
}
