package unnamed;

import com.bumptech.glide.request.target.CustomTarget;

/** Glide target of a fixed width and height: the base AutoClearTarget builds on. */
public abstract class yf2<Z> extends CustomTarget<Z> {

    public yf2(int width, int height) {
        super(width, height);
    }
}
