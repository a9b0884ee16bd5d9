/*
 * Callback that computes a float from a value and a point array.
 */
package app.geometry.callbacks;

public interface ScalarFunction {
    float compute(float value, float[] point);
}
