/*
 * Shared helpers and per-instance scratch arrays for RSS-family one-dimensional barcode readers
 * built on OneDReader. findBestMatch and isRatioValid test finder-pattern counts. The increment
 * and decrement helpers nudge module counts by their rounding errors. The arrays are allocated
 * once per reader and handed out by reference through the getters, so all users of one reader
 * share them.
 */
package unnamed;

import com.google.zxing.oned.OneDReader;

import com.google.zxing.NotFoundException;

public abstract class RssReader extends OneDReader {
   public static final float MAX_AVG_VARIANCE = 0.2F;
   public static final float MAX_INDIVIDUAL_VARIANCE = 0.45F;
   public static final float MIN_FINDER_PATTERN_RATIO = 0.7916667F;
   public static final float MAX_FINDER_PATTERN_RATIO = 0.89285713F;
   public final int[] decodeFinderCounters = new int[4];
   public final int[] dataCharacterCounters = new int[8];
   public final float[] oddRoundingErrors = new float[4];
   public final float[] evenRoundingErrors = new float[4];
   /**
    * oddCounts and evenCounts each get half the length of dataCharacterCounters, 8 / 2 = 4.
    */
   public final int[] oddCounts = new int[this.dataCharacterCounters.length / 2];
   public final int[] evenCounts = new int[this.dataCharacterCounters.length / 2];

   @Deprecated
   public static int count(int[] array) {
      return GeometryUtils.sum(array);
   }

   /**
    * Lowers the count at the first index with the smallest error. For errors of 0.3, -0.1 and
    * -0.1, index 1 is chosen because a tie keeps the earlier index. Only counts.length entries are
    * scanned, so errors must be at least that long; incrementMaxErrorIndex mirrors this with the
    * largest error.
    */
   public static void decrementMinErrorIndex(int[] counts, float[] errors) {
      float minVal = errors[0];
      int minIndex = 0;

      for(int i = 1; i < counts.length; ++i) {
         if (errors[i] < minVal) {
            minVal = errors[i];
            minIndex = i;
         }
      }

      --counts[minIndex];
   }

   public static void incrementMaxErrorIndex(int[] counts, float[] errors) {
      float maxVal = errors[0];
      int maxIndex = 0;

      for(int i = 1; i < counts.length; ++i) {
         if (errors[i] > maxVal) {
            maxVal = errors[i];
            maxIndex = i;
         }
      }

      ++counts[maxIndex];
   }

   /**
    * Expects four counts. For 5, 4, 1, 1 the first pair is 9 of 11, about 0.818, inside the
    * bounds, and the maximum 5 is under 10 times the minimum 1, so the counts are valid. A zero
    * total gives NaN and a zero minimum fails the spread test, and both return false.
    */
   public static boolean isRatioValid(int[] counts) {
      int tmp = counts[0] + counts[1];
      int freCounts = tmp + counts[2] + counts[3];
      float ratio = (float)tmp / (float)freCounts;
      if (ratio >= 0.7916667F && ratio <= 0.89285713F) {
         int minCount = Integer.MAX_VALUE;
         int maxCount = Integer.MIN_VALUE;

         for(int count : counts) {
            if (count > maxCount) {
               maxCount = count;
            }
            if (count < minCount) {
               minCount = count;
            }
         }

         if (maxCount < 10 * minCount) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first pattern whose variance is under 0.2, with 0.45 allowed per element, not the
    * closest one. These are the values of MAX_AVG_VARIANCE and MAX_INDIVIDUAL_VARIANCE. If no
    * pattern matches, the shared NotFoundException is thrown.
    */
   public static int findBestMatch(int[] finderCounters, int[][] patterns) throws NotFoundException {
      for(int bestMarchIndex = 0; bestMarchIndex < patterns.length; ++bestMarchIndex) {
         int[] badnessPattern = patterns[bestMarchIndex];
         if (OneDReader.patternMatchVariance(finderCounters, badnessPattern, 0.45F) < 0.2F) {
            return bestMarchIndex;
         }
      }

      throw NotFoundException.getNotFoundInstance();
   }

   public final int[] getDataCharacterCounters() {
      return this.dataCharacterCounters;
   }

   public final int[] getDecodeFinderCounters() {
      return this.decodeFinderCounters;
   }

   public final int[] getEvenCounts() {
      return this.evenCounts;
   }

   public final float[] getEvenRoundingErrors() {
      return this.evenRoundingErrors;
   }

   public final int[] getOddCounts() {
      return this.oddCounts;
   }

   public final float[] getOddRoundingErrors() {
      return this.oddRoundingErrors;
   }
}
