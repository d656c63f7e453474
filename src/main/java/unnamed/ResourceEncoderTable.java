/*
 * Keeps an ordered list of type-to-encoder entries and looks up the encoder for a resource class.
 * append, prepend and getEncoder all lock on the table, so registration and lookup can run from
 * several threads.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.ResourceEncoder;

import java.util.ArrayList;
import java.util.List;

public class ResourceEncoderTable {

    public static final class EncoderEntry<T> {

        public final Class<T> type;

        public final ResourceEncoder<T> encoder;

        public EncoderEntry(@NonNull Class<T> type, @NonNull ResourceEncoder<T> encoder){
            this.type = type;
            this.encoder = encoder;
        }

        public boolean handles(@NonNull Class<?> type) {
            // Matches the entry's own class and any subclass or implementation of it, so an entry
            // for a supertype also serves narrower types.
            return this.type.isAssignableFrom(type);
        }
    }

    public synchronized <Z> void append(@NonNull Class<Z> dataClass, @NonNull ResourceEncoder<Z> encoder) {
        entries.add(new EncoderEntry<>(dataClass, encoder));
    }

    public synchronized <Z> void prepend(@NonNull Class<Z> dataClass, @NonNull ResourceEncoder<Z> encoder) {
        // Inserting at index 0 makes this entry win over every earlier one that handles the same
        // class, since lookup stops at the first match.
        entries.add(0, new EncoderEntry<>(dataClass, encoder));
    }

    public final List<EncoderEntry<?>> entries = new ArrayList<>();

    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <Z> ResourceEncoder<Z> getEncoder(@NonNull Class<Z> dataClass) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            EncoderEntry<?> entry = entries.get(i);
            if (entry.handles(dataClass)) {
                return (ResourceEncoder<Z>) entry.encoder;
            }
        }
        return null;
    }
}
