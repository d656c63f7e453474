/*
 * Scores a HardWareInfo from 1 to 10 by grading the product of its k and l fields and, separately,
 * its m field, each on a 1 to 10 scale, then rounding their mean. A null input scores 0, and a
 * zero k or l scores 5 without looking at m.
 */
package unnamed;

import com.ali.alihadeviceevaluator.old.CalScore;
import com.ali.alihadeviceevaluator.old.HardWareInfo;

public class DeviceScoreCalculator implements CalScore {

    @Override
    public int getScore(HardWareInfo info) {
        if (info != null) {
            int screenWidth;
            if ((info.k != 0) && (info.l != 0)) {
                screenWidth = info.k * info.l;
            } else {
                return 5;
            }

            float density;
            float f = 10.0F;
            density = info.m;
            // Products at or above 4096*2160 skip this chain and keep the starting 10; a product
            // exactly equal to 1280*720 fails the strict test above and gets 4.
            if (screenWidth < 4096 * 2160) {
                if (screenWidth >= 2560 * 1440) {
                    f = 9.0F;
                } else if (screenWidth > 1920 * 1080) {
                    f = 8.0F;
                } else if (screenWidth == 1920 * 1080) {
                    f = 7.0F;
                } else if (screenWidth > 1280 * 720) {
                    f = 6.0F;
                } else if (screenWidth >= 1280 * 720) {
                    f = 4.0F;
                } else if (screenWidth >= 1024 * 768) {
                    f = 3.0F;
                } else if (screenWidth >= 1024 * 600) {
                    f = 2.0F;
                } else {
                    f = 1.0F;
                }
            }
            if (density <= 1.4F) {
                density = 1.0F;
            } else if (density <= 1.5F) {
                density = 2.0F;
            } else if (density <= 2.0F) {
                density = 4.0F;
            } else if (density <= 2.5F) {
                density = 6.0F;
            } else if (density <= 3.0F) {
                density = 8.0F;
            } else if (density <= 3.5F) {
                density = 9.0F;
            } else {
                density = 10.0F;
            }
            // Both grades lie in 1 to 10, so the result does too; e.g. k=1080 and l=1920 give
            // exactly 1920*1080 and grade 7, m=3.0 gives 8, and Math.round(7.5) yields 8.
            return Math.round((density + f) / 2.0F);
        }
        return 0;
    }

}
