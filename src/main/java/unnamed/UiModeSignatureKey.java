package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A signature key that wraps a {@link Key} and a ui mode to create a unique key that takes the
 * device configuration into account. This prevents apps from getting a cached image on configuration
 * change.
 */
public final class UiModeSignatureKey implements Key {
  public final int uiMode;
  public final Key key;

  public UiModeSignatureKey(int uiMode, Key key) {
    this.uiMode = uiMode;
    this.key = key;
  }

  @NonNull
  public static Key create(@NonNull Context context) {
    Key signature = ApplicationVersionSignature.obtain(context);
    // Only the night bits are kept, so other uiMode changes keep the same key. Example: 0x21 &
    // 0x30 = 0x20 (night yes).
    int currentUiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return new UiModeSignatureKey(currentUiMode, signature);
  }

  /**
   * Must agree with hashCode so memory-cache lookups match.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof UiModeSignatureKey) {
      UiModeSignatureKey other = (UiModeSignatureKey) o;
      return uiMode == other.uiMode && key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return BitmapUtils.hash(key, uiMode);
  }

  /**
   * The order is the wrapped key first, then 4 big-endian uiMode bytes. Changing it changes every
   * disk-cache key.
   */
  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    key.updateDiskCacheKey(messageDigest);
    messageDigest.update(ByteBuffer.allocate(Integer.BYTES).putInt(uiMode).array());
  }
}
