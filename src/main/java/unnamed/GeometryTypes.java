/*
 * Holds FloatRect, a mutable pair of corner points (x1, y1) and (x2, y2) stored as doubles; the
 * float constructor widens its arguments through set.
 */
package unnamed;

public class GeometryTypes{

	public static class FloatRect {
		public FloatRect() {
		}

		public FloatRect(float x1, float y1, float x2, float y2) {
			set(x1, y1, x2, y2);
		}

		public void set(double x1, double y1, double x2, double y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
		public String toString(){
			return "Float{x1="+x1+", y1="+y1+", x2="+x2+", y2="+y2+"}";
		}
		public double x1;
		public double y1;
		public double x2;
		public double y2;
	}
}
