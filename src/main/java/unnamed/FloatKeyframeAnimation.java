/*
 * Animates a float across a list of keyframes. getCurrentValue takes the current keyframe and its
 * eased progress. interpolateValue gives an installed value callback the first chance to supply
 * the value, and otherwise blends the keyframe's start and end linearly. getValue is the boxed
 * entry point the generic base class calls.
 */
package unnamed;

import java.util.List;

/**
 * Interpolate between a range of floats.
 */
public class FloatKeyframeAnimation extends BaseKeyframeAnimation2<Float> {
  public FloatKeyframeAnimation(List<Keyframe<Float>> keyframes) {
    super(keyframes);
  }

  public float getCurrentValue() {
    return interpolateValue(getCurrentKeyframe(), getInterpolatedCurrentKeyframeProgress());
  }

  /**
   * Both ends must be non-null or this throws. A callback result of null falls through to the
   * linear blend. For example, start 0, end 10 and progress 0.25 give 2.5.
   */
  public float interpolateValue(Keyframe<Float> keyframe, float progress) {
    if (keyframe.startValue == null || keyframe.endValue == null) {
      throw new IllegalStateException("Missing values for keyframe.");
    }

    if (valueCallback != null) {
      // The callback receives the frame range, both end values, the eased progress, the linear
      // progress and the animation's overall progress.
      Float value = valueCallback.getValueInternal(keyframe.startFrame, keyframe.endFrame, keyframe.startValue,
          keyframe.endValue, progress, getLinearCurrentKeyframeProgress(), getProgress());
      if (value != null) {
        return value.floatValue();
      }
    }

    return MathUtils.lerp(keyframe.getStartValueFloat(), keyframe.getEndValueFloat(), progress);
  }

  @Override public Float getValue(Keyframe<Float> keyframe, float keyframeProgress) {
    return interpolateValue(keyframe, keyframeProgress);
  }
}
