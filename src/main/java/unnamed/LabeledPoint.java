/*
 * Mutable labeled point; setPosition updates x and y but leaves z unchanged.
 */
package unnamed;

public class LabeledPoint {
  public double x, y, z;
  public String label;

  public LabeledPoint(String label) {
    this.label = label;
  }

  public void setPosition(double x, double y) {
    this.x = x;
    this.y = y;
  }

}
