package unnamed;

import android.content.Context;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;

/**
 * The cache signature of the installed app version: cached images are not reused across updates.
 */
public class SignatureKeyFactory {

    public static Key obtain(Context context) {
        return ApplicationVersionSignature.obtain(context);
    }
}
