/*
 * Mutable 2D float vector. setPerpendicular stores the unit normal of (dx, dy) turned a quarter
 * turn counterclockwise, or zero for a near-zero length.
 */
package lanlavik.render;

public class Vector2d {
    public float x;
    public float y;

    public void scale(float value) {
        this.x *= value;
        this.y *= value;
    }

    public void setPerpendicular(float dx, float dy) {
        float len = (float) Math.hypot(dx, dy);
        // For example, (3, 4) gives (−0.8, 0.6).
        if (len > 1.0E-9F) {
            this.x = -dy / len;
            this.y = dx / len;
        } else {
            this.x = this.y = 0.0F;
        }

    }

    @Override
    public String toString() {
        return "Vector2d{x=" + this.x + ", y=" + this.y + "}";
    }
}
