/*
 * Declares a grid sampler with a shared, replaceable instance (a DefaultBitGridSampler by default)
 * and two abstract ways to sample a BitMatrix of the given dimensions: one from eight coordinate
 * pairs and one from a GridTransform. clampPoints is a static helper that range-checks x,y pairs
 * against the image and throws NotFoundException when a point is more than one pixel outside.
 */
package unnamed;

import com.google.zxing.NotFoundException;

public abstract class BitGridSampler {
  /**
   * Shared by all getInstance callers, and setInstance replaces it for every later call.
   */
  public static BitGridSampler instance = new DefaultBitGridSampler();
  
  /**
   * Moves coordinates lying one pixel outside the image onto its border. Both ends of the
   * point list are scanned until a point is met that needs no adjustment.
   */
  public static void clampPoints(BitMatrix image, float[] points) throws NotFoundException {
    // Points are stored as x,y pairs. For width 100, height 80 and points [-1,10, 50,20, 30,80],
    // this front pass sets the first x to 0 and stops at (50,20), and the back pass turns 80 into
    // 79 and then stops at (50,20).
    boolean nudged = true;
    int width = image.getWidth();
    int height = image.getHeight();
    int offset = 0;
    int max = points.length - 1;
    while (offset < max && nudged) {
      int x = (int)points[offset];
      int y = (int)points[offset + 1];
      // Coordinates are truncated to int first, so -0.5 becomes 0, passes, and is left unchanged
      // in the array, while only exactly -1 or the width/height is snapped.
      if (x < -1 || x > width || y < -1 || y > height)
        throw NotFoundException.getNotFoundInstance(); 
      if (x == -1) {
        points[offset] = 0.0F;
        nudged = true;
      } else if (x == width) {
        points[offset] = (width - 1);
        nudged = true;
      } else {
        // The y checks below can set the flag true again, so the scan stops only at a pair where
        // neither coordinate changed.
        nudged = false;
      } 
      if (y == -1) {
        points[offset + 1] = 0.0F;
        nudged = true;
      } else if (y == height) {
        points[offset + 1] = (height - 1);
        nudged = true;
      } 
      offset += 2;
    } 
    // The same rules run from the last pair backwards, so both ends get clamped even when the
    // middle pairs are never examined.
    boolean nudgedFromEnd = true;
    int offsetFromEnd = points.length - 2;
    while (offsetFromEnd >= 0 && nudgedFromEnd) {
      int x = (int)points[offsetFromEnd];
      int y = (int)points[offsetFromEnd + 1];
      if (x < -1 || x > width || y < -1 || y > height)
        throw NotFoundException.getNotFoundInstance(); 
      if (x == -1) {
        points[offsetFromEnd] = 0.0F;
        nudgedFromEnd = true;
      } else if (x == width) {
        points[offsetFromEnd] = (width - 1);
        nudgedFromEnd = true;
      } else {
        nudgedFromEnd = false;
      } 
      if (y == -1) {
        points[offsetFromEnd + 1] = 0.0F;
        nudgedFromEnd = true;
      } else if (y == height) {
        points[offsetFromEnd + 1] = (height - 1);
        nudgedFromEnd = true;
      } 
      offsetFromEnd -= 2;
    } 
  }
  
  public static BitGridSampler getInstance() {
    return instance;
  }
  
  public static void setInstance(BitGridSampler sampler) {
    instance = sampler;
  }
  
  public abstract BitMatrix sampleGrid(BitMatrix image, int dimensionX, int dimensionY, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float x5, float y5, float x6, float y6, float x7, float y7, float x8, float y8) throws NotFoundException;
  
  public abstract BitMatrix sampleGridWithTransform(BitMatrix image, int dimensionX, int dimensionY, GridTransform transform) throws NotFoundException;
}
