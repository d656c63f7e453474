package unnamed;

/**
 * Small math helpers for distances, rounding and sums.
 */
public final class GeometryUtils {

  /**
   * Calculates the Euclidean distance between (x1, y1) and (x2, y2).
   *
   * @param x1 The first point's x-coordinate
   * @param y1 The first point's y-coordinate
   * @param x2 The second point's x-coordinate
   * @param y2 The second point's y-coordinate
   * @return The distance between (x1, y1) and (x2, y2)
   */
  public static float distance(float x1, float y1, float x2, float y2) {
    double difference_x = x1 - x2;
    double difference_y = y1 - y2;

    return (float) Math.sqrt(difference_x * difference_x + difference_y * difference_y);
  }

  /**
   * Calculates the Euclidean distance between (x1, y1) and (x2, y2).
   *
   * @param x1 The first point's x-coordinate
   * @param y1 The first point's y-coordinate
   * @param x2 The second point's x-coordinate
   * @param y2 The second point's y-coordinate
   * @return The distance between (x1, y1) and (x2, y2)
   */
  public static float distance(int x1, int y1, int x2, int y2) {
    // The subtraction runs in int before widening, so points farther apart than the int range wrap
    // around.
    double difference_x = x1 - x2;
    double difference_y = y1 - y2;

    return (float) Math.sqrt(difference_x * difference_x + difference_y * difference_y);
  }

  /**
   * Rounds {@code value} to the nearest int, with halves rounded away from 0.
   *
   * @param value The value which will be rounded.
   * @return The rounded value.
   */
  public static int round(float value) {
    // Adding a signed half and letting the cast truncate toward zero gives 2.5f -> 3 and -2.5f ->
    // -3.
    return (int) (value + (value < 0 ? -0.5f : 0.5f));
  }

  /**
   * @param array Iterate and sum this array.
   * @return The sum of all the numbers in the array
   */
  public static int sum(int[] array) {
    // An empty array sums to 0; the int total wraps on overflow.
    int temp = 0;
    for (int i = 0; i < array.length; i++) {
      temp += array[i];
    }
    return temp;
  }

}
