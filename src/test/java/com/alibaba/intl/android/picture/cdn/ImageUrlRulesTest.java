/*
 * Checks how an image url and a wanted size become the url requested from the CDN. decideUrl,
 * guided by an ImageStrategyConfig, unifies the host, picks or replaces the size suffix, adds JPEG
 * quality and appends WebP last. ImageResize scores candidate sizes and builds the size suffix.
 * ImageUrlHandler limits the size by layout and scale, maps the no-photo url to a bundled
 * resource, and wraps or unwraps resource urls.
 */
package com.alibaba.intl.android.picture.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.cdn.resize.ImageResize;
import com.alibaba.intl.android.picture.cdn.strategy.AbstractImageStrategy;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How image urls are sized and rewritten for the CDN before a load. */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlRulesTest {

    /**
     * Only the resize strategy is switched on here. The other fields keep their defaults, under
     * which WebP is appended, as the expected urls show.
     */
    private static ImageStrategyConfig resizeConfig() {
        ImageStrategyConfig config = new ImageStrategyConfig();
        config.useImageResizeStrategy = true;
        return config;
    }

    @Test
    public void picksTheServedSizeClosestAboveTheWantedSize() {
        // 210x210 is the smallest served size not below 200x200; WebP is appended last.
        assertEquals("https://s.alicdn.com/kf/abc.jpg_210x210.jpg_.webp",
            AbstractImageStrategy.decideUrl("https://s.alicdn.com/kf/abc.jpg", 200, 200, resizeConfig(), null));
    }

    @Test
    public void replacesTheSizeInTheUrlKeepingItsCropAndUnifiesTheHost() {
        TrackInfo trackInfo = new TrackInfo("test");
        String url = AbstractImageStrategy.decideUrl("https://sc01.alicdn.com/kf/abc.jpg_640x640xz.jpg_.webp",
            200, 200, resizeConfig(), trackInfo);
        // The 640x640 size becomes 200x200 while the xz crop suffix is kept. The sc01 host is
        // rewritten, and the original host is recorded in trackInfo.
        assertEquals("https://s.alicdn.com/kf/abc.jpg_200x200xz.jpg_.webp", url);
        assertEquals("sc01.alicdn.com", trackInfo.host);
    }

    @Test
    public void addsQualityOnlyToJpegAndDropsAutoSizeQueries() {
        ImageStrategyConfig config = resizeConfig();
        // With quality 75 and WebP off, a JPEG gets "_q75" before its extension and loses the
        // wx_auto_size query. A PNG keeps its url and query unchanged. A size of 0x0 adds no size
        // suffix.
        config.q = 75;
        config.enableWebp = false;
        assertEquals("https://s.alicdn.com/kf/a.jpg_q75.jpg",
            AbstractImageStrategy.decideUrl("https://s.alicdn.com/kf/a.jpg?wx_auto_size=true", 0, 0, config, null));
        assertEquals("https://s.alicdn.com/kf/a.png?x=1",
            AbstractImageStrategy.decideUrl("https://s.alicdn.com/kf/a.png?x=1", 0, 0, config, null));
    }

    @Test
    public void leavesUnknownHostsAndGifsAlone() {
        // A host outside the CDN is left as is, and a GIF gets no WebP suffix while a JPEG gets
        // "_.webp".
        assertEquals("https://example.com/a.jpg",
            AbstractImageStrategy.decideUrl("https://example.com/a.jpg", 200, 200, resizeConfig(), null));
        assertEquals("https://s.alicdn.com/kf/a.gif", AbstractImageStrategy.decideWebpUrl("https://s.alicdn.com/kf/a.gif", null));
        assertEquals("https://s.alicdn.com/kf/a.jpg_.webp", AbstractImageStrategy.decideWebpUrl("https://s.alicdn.com/kf/a.jpg", null));
    }

    @Test
    public void scoresServedSizesByAreaRatio() {
        // Expected scores against a 100x100 wish: 90x100 scores 91, 80x100 scores 0, and a wanted
        // width of 0 scores 100.
        assertEquals(91f, new ImageResize(90, 100, false, false).scoreWH(100, 100), 0.01f);
        assertEquals(0f, new ImageResize(80, 100, false, false).scoreWH(100, 100), 0f);
        assertEquals(100f, new ImageResize(80, 100, false, false).scoreWH(0, 100), 0f);
        // The "xz" crop suffix appears only when the resize is built with its first flag set.
        assertEquals("_200x200xz", new ImageResize(200, 200, true, false).getResizeValue(true));
        assertEquals("_200x200", new ImageResize(200, 200, false, false).getResizeValue(true));
    }

    @Test
    public void limitsSizeByLayoutThenGivenBoundsThenScale() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The explicit layout width 300 caps the given 1000, and WRAP_CONTENT height leaves the
        // given 400.
        int[] wh = ImageUrlHandler.limitSize(view, 1000, 400);
        assertEquals(300, wh[0]);
        assertEquals(400, wh[1]);
        // A scale of 2 divides the capped width: 300 / 2 = 150.
        int[] scaled = ImageUrlHandler.limitSize(view, 1000, 400, 2f);
        assertEquals(150, scaled[0]);
    }

    @Test
    public void mapsTheNoPhotoUrlToTheBundledPlaceholderAndWrapsSchemes() {
        // The no-photo url maps to the wrapped placeholder resource.
        BasicImageLoaderParams params = new BasicImageLoaderParams("//img.alibaba.com/photo/nophoto.jpg");
        assertEquals(ScrawlerManager.wrapRes(R.drawable.ic_pic_nophoto),
            ImageUrlHandler.getTargetImageUrl((ImageView) null, params, null));
        assertEquals(Integer.valueOf(R.drawable.ic_pic_nophoto),
            ImageUrlHandler.getWrapResourceId(ScrawlerManager.wrapRes(R.drawable.ic_pic_nophoto)));
        // getWrapResourceId reverses wrapRes and returns null for a url it did not build.
        assertNull(ImageUrlHandler.getWrapResourceId("res://x"));
        // A protocol-relative url gets the https scheme.
        assertEquals("https://a/b.png", ImageUrlHandler.processUrl("//a/b.png"));
    }
}
