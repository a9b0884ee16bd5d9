/*
 * Callback that returns one float from a call with no arguments.
 */
package app.geometry.callbacks;

public interface FloatSupplier {
    float call();
}
