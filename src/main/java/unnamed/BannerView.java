/*
 * Wraps a BannerImpl carousel as the native view of a ViewNode. I0 (integer values) and L0 (string
 * values) store attributes in the public fields, and A0 later copies those fields into mBanner. V0
 * and b pass bound data to setData and appendData. Each handler first offers the key or data to
 * the superclass, and the code here handles a key only when the superclass did not.
 */
package unnamed;

import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.view.banner.BannerImpl;

import org.json.JSONObject;

public class BannerView extends ViewNode {

    /**
     * Created once in the constructor and also stored as nativeView, so both names refer to the
     * same BannerImpl.
     */
    public BannerImpl mBanner;
    public boolean showIndicator = true;
    public int bgColor = 0x26000000;
    /**
     * Held in pixels: the constructor sets 12 dp converted with DensityUtil2.dpToPx, and I0
     * converts incoming values the same way.
     */
    public int indicatorBottom;
    public int indicatorGravity;
    public int indicatorMargin;
    public int indicatorSize;
    public int selectedColor = 0xFFFF6600;
    public int unselectedColor = 0xFFFFFFFF;

    public boolean autoPlay = true;
    public int autoPlayInterval = 6000;

    public BannerView(PageContext context, com.tmall.wireless.vaf.virtualview.core.b nativeViewBase) {
        super(context, nativeViewBase);
        nativeView = mBanner = new BannerImpl(context);
        indicatorBottom = DensityUtil2.dpToPx(12.0);
    }

    /**
     * Pushes the stored fields into mBanner and then calls renderViews, so field changes made
     * through I0 or L0 show only after this runs.
     */
    @Override
    public void A0() {
        super.A0();
        mBanner.setAutoPlay(autoPlay);
        // The interval is sent only while autoPlay is on; with autoPlay off, mBanner keeps
        // whatever interval it already had.
        if (autoPlay) {
            mBanner.setAutoPlayInterval(autoPlayInterval);
        }
        mBanner.setShowIndicator(showIndicator);
        // The seven indicator settings are sent only when showIndicator is true, so editing them
        // while the indicator is hidden does not change mBanner until it is shown and A0 runs
        // again.
        if (showIndicator) {
            mBanner.setBgColor(bgColor);
            mBanner.setIndicatorBottom(indicatorBottom);
            mBanner.setIndicatorGravity(indicatorGravity);
            mBanner.setIndicatorMargin(indicatorMargin);
            mBanner.setSelectedColor(selectedColor);
            mBanner.setUnselectedColor(unselectedColor);
            mBanner.setIndicatorSize(indicatorSize);
        }
        mBanner.renderViews();
    }

    @Override
    public boolean j0() {
        return true;
    }

    /**
     * Returns true when the key was consumed, either by the superclass or by one of the ten cases
     * below; unknown keys return false.
     */
    @Override
    public boolean I0(int key, int value) {
        boolean ret = super.I0(key, value);
        if (!ret) {
            switch (key) {
                case -1632027366:
                    // The pixel fields indicatorBottom, indicatorMargin and indicatorSize convert
                    // the value through dpToPx; colours, gravity and autoPlayInterval are stored
                    // unchanged.
                    indicatorBottom = DensityUtil2.dpToPx(value);
                    ret = true;
                    break;
                case -1353314414:
                    // Only exactly 1 turns the flag on; 0, 2 or any other value turns it off.
                    showIndicator = 1 == value;
                    ret = true;
                    break;
                case -1330108259:
                    indicatorMargin = DensityUtil2.dpToPx(value);
                    ret = true;
                    break;
                case -327454032:
                    indicatorSize = DensityUtil2.dpToPx(value);
                    ret = true;
                    break;
                case 645338317:
                    autoPlay = 1 == value;
                    ret = true;
                    break;
                case 672321807:
                    bgColor = value;
                    ret = true;
                    break;
                case 758391168:
                    unselectedColor = value;
                    ret = true;
                    break;
                case 1157705023:
                    indicatorGravity = value;
                    ret = true;
                    break;
                case 1196931001:
                    selectedColor = value;
                    ret = true;
                    break;
                case 1323402088:
                    autoPlayInterval = value;
                    ret = true;
                    break;
                default:
                    ret = false;
            }
        }
        return ret;
    }

    /**
     * String values are not parsed here: each recognised key passes the raw string to
     * PropertySetter.addStringAttribute with the same key and a tag, and the key is reported as
     * handled.
     */
    @Override
    public boolean L0(int key, String valueString) {
        boolean ret = super.L0(key, valueString);
        if (!ret) {
            switch (key) {
                case -1632027366:
                    PropertySetter.addStringAttribute(this, key, valueString, 0);
                    ret = true;
                    break;
                case -1353314414:
                    PropertySetter.addStringAttribute(this, key, valueString, 4);
                    ret = true;
                    break;
                case -1330108259:
                    PropertySetter.addStringAttribute(this, key, valueString, 0);
                    ret = true;
                    break;
                case -327454032:
                    PropertySetter.addStringAttribute(this, key, valueString, 0);
                    ret = true;
                    break;
                case 645338317:
                    PropertySetter.addStringAttribute(this, key, valueString, 4);
                    ret = true;
                    break;
                case 672321807:
                    PropertySetter.addStringAttribute(this, key, valueString, 3);
                    ret = true;
                    break;
                case 758391168:
                    PropertySetter.addStringAttribute(this, key, valueString, 3);
                    ret = true;
                    break;
                case 1157705023:
                    PropertySetter.addStringAttribute(this, key, valueString, 6);
                    ret = true;
                    break;
                case 1196931001:
                    PropertySetter.addStringAttribute(this, key, valueString, 3);
                    ret = true;
                    break;
                case 1323402088:
                    PropertySetter.addStringAttribute(this, key, valueString, 0);
                    ret = true;
                    break;
                default:
                    ret = false;
                    break;
            }
        }
        return ret;
    }

    /**
     * For a JSONObject, only its array under B is passed on; optJSONArray yields null when that
     * entry is missing or is not an array, so setData may receive null.
     */
    @Override
    public void V0(Object data) {
        super.V0(data);
        if (data instanceof JSONObject) {
            data = ((JSONObject)data).optJSONArray(B);
        }
        mBanner.setData(data);
    }

    /**
     * Unlike V0, opt accepts a value of any type under B, or null when it is absent, before that
     * value is appended.
     */
    @Override
    public void b(Object data) {
        super.b(data);
        if (data instanceof JSONObject) {
            data = ((JSONObject)data).opt(B);
        }
        mBanner.appendData(data);
    }

    public static class Builder implements ViewBase.IBuilder {

        @Override
        public ViewBase build(PageContext context, com.tmall.wireless.vaf.virtualview.core.b viewBase) {
            // Reports ContextNull and returns null instead of building when either the PageContext
            // or its Android context is null.
            if (context == null || context.getContext() == null) {
                ErrorReporter.getInstance().report("ContextNull", null);
                return null;
            }

            return new BannerView(context, viewBase);
        }
    }
}
