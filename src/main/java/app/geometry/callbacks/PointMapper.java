/*
 * Callback that maps a point array to a new point array.
 */
package app.geometry.callbacks;

public interface PointMapper {
    float[] transform(float[] point);
}
