/*
 * Mutable pair of float width and height that defaults to 1 by 1. isSameSize uses exact float
 * equality, and toString prints, for example, "2.0x3.0".
 */
package unnamed;

public class FloatSize {
    
    public float width;
    public float height;
    
    public FloatSize() {
        this(1,1);
    }
    
    public FloatSize(float width,float height) {
        this.width = width;
        this.height = height;
    }
    
    public boolean isSameSize(float width,float height) {
        return this.width == width && this.height == height;
    }
    
    public float getWidth() {
        return width;
    }
    
    public float getHeight() {
        return height;
    }
    
    public void setSize(float width,float height) {
        this.width = width;
        this.height = height;
    }
    
    @Override
    public String toString() {
        return getWidth() + "x" + getHeight();
    }
    
}
