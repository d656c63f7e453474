/*
 * Describes a float rectangle by position and size through abstract getters, and FloatRectImpl
 * supplies a mutable holder whose public fields back those getters.
 */
package unnamed;

abstract public class FloatRect {
    public abstract float getHeight();

    public abstract float getWidth();

    public abstract float getX();

    public abstract float getY();

    public static class FloatRectImpl extends FloatRect {
        /**
         * The fields are public and unchecked, so width and height may be negative, and any change
         * shows through the getters at once.
         */
        public float xPos;
        public float yPos;
        public float width;
        public float height;

        public FloatRectImpl(float xPos, float yPos, float width, float height) {
            this.xPos = xPos;
            this.yPos = yPos;
            this.width = width;
            this.height = height;
        }

        @Override
        public float getHeight() {
            return height;
        }

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public float getX() {
            return xPos;
        }

        @Override
        public float getY() {
            return yPos;
        }

        @Override
        public String toString() {
            // The output looks like Float{x=1.0, y=2.0, w=3.0, h=4.0}, with the label shortened to
            // Float.
            return "Float{" +
                    "x=" + xPos +
                    ", y=" + yPos +
                    ", w=" + width +
                    ", h=" + height +
                    '}';
        }
    }
}
