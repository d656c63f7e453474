/*
 * Logger for the retrofit RestAdapter that splits each message into pieces of at most
 * MAX_LOG_LENGTH characters and passes them in order to logChunk.
 */
package unnamed;

import retrofit.RestAdapter;

/**
 * Utility so we don't loose our head readind logs of more than 4000 chars
 */
public class ChunkedLogger implements RestAdapter.Log {
    public static final int MAX_LOG_LENGTH = 4000;
    public final String tag;

    public ChunkedLogger(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void logChunk(String chunk) {
        getTag();
    }

    @Override
    public final void log(String msg) {
        int strLength = msg.length();
        int start = 0;

        // A 9000-character message yields chunks 0–4000, 4000–8000 and 8000–9000, and an empty
        // message yields no logChunk call.
        while (start < strLength) {
            int end = start + MAX_LOG_LENGTH;
            logChunk(msg.substring(start, Math.min(strLength, end)));

            start = end;
        }
    }
}
