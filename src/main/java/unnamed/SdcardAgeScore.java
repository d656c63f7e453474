/*
 * Scores device age from 0 to 10 using how long ago /sdcard/Android/ was last modified, and gives
 * 7 when the folder is missing or reading it fails.
 */
package unnamed;

import com.ali.alihadeviceevaluator.old.CalScore;
import com.ali.alihadeviceevaluator.old.HardWareInfo;

import java.io.File;

public class SdcardAgeScore implements CalScore {

    @Override
    public int getScore(HardWareInfo hardWareInfo) {
        float sdCardAgeScore = 7;
        // Thirty days in milliseconds: the int product 86,400,000 fits, and the long 30l keeps the
        // final 2,592,000,000 from overflowing.
        long perMonth = 1000 * 3600 * 24 * 30l;

        try {
            final File sdCard = new File("/sdcard/Android/");
            if (sdCard.exists()) {
                long lastModify = sdCard.lastModified();
                long m = Math.abs((System.currentTimeMillis() - lastModify)) / perMonth;

                if (m > 100) {
                    sdCardAgeScore = 5;
                } else if (m > 50) {
                    sdCardAgeScore = 0;
                } else {
                    // Loses 0.2 per month, so 25 months gives 10 - 5 = 5 and 50 months gives 0.
                    sdCardAgeScore = Math.round(10 - (m * 0.2f));
                }

            }

        } catch (Throwable ignored) {
        }
        return (int) (sdCardAgeScore < 0 ? 5 : sdCardAgeScore);
    }
}
