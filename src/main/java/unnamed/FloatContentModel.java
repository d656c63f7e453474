/*
 * Lottie content model pairing a name with an animatable float value; when a drawable asks for
 * content, it builds a FloatContent from the drawable, the given layer and this model.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.content.ContentModel;

public class FloatContentModel implements ContentModel {
    public final String name;
    public final AnimatableValue<Float, Float> value;

    public FloatContentModel(String name, AnimatableValue<Float, Float> value) {
        this.name = name;
        this.value = value;
    }

    public AnimatableValue<Float, Float> getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    @Nullable
    public Content toContent(LottieDrawable drawable, com.airbnb.lottie.model.layer.a layer) {
        return new FloatContent(drawable, layer, this);
    }
}
