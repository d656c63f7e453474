package unnamed;

import android.view.Surface;

/**
 * The asynchronous compressors' form of InputSurface: the EGL context over the encoder's input
 * surface is created with the object, the caller makes it current and then calls setup, which
 * creates the decoder's texture; the context moves between threads (makeCurrent / makeUnCurrent)
 * as the decoder's output callbacks draw each frame.
 */
public class EglInputSurface extends InputSurface {

    public EglInputSurface(Surface surface) {
        super(surface);
        createEglSurface();
    }

    /** Creates the decoder's texture and its Surface; the context must be current. */
    public void setup() {
        setupTexture();
    }
}
