/*
 * Yields integer values for a keyframe animation: the no-argument getIntValue feeds b() and d()
 * into the two-argument form, which requires both keyframe values, gives the e callback the first
 * chance, and otherwise hands both values to MiscUtils.c with progress passed through MathUtils.c
 * with bounds 0f and 1f.
 */
package unnamed;

import java.util.List;

public class IntegerKeyframeAnimation2 extends BaseKeyframeAnimation2<Integer> {

    public IntegerKeyframeAnimation2(List<Keyframe<Integer>> keyframes) {
        super(keyframes);
    }

    public int getIntValue() {
        return getIntValue(b(), d());
    }

    public int getIntValue(Keyframe<Integer> keyframe, float keyframeProgress) {
        if (keyframe.b == null || keyframe.c == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }

        if (e != null) {
            Integer value = e.b(keyframe.g, keyframe.h, keyframe.b, keyframe.c,
                    keyframeProgress,
                    e(),
                    f());
            // A null from e falls through to the MiscUtils.c path.
            if (value != null) return value;
        }

        return MiscUtils.c(MathUtils.c(keyframeProgress, 0f, 1f), keyframe.b, keyframe.c);
    }

    @Override
    public Integer getValue(Keyframe<Integer> keyframe, float keyframeProgress) {
        return getIntValue(keyframe, keyframeProgress);
    }
}
