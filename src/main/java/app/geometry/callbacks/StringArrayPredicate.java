/*
 * Callback that accepts or rejects an array of strings.
 */
package app.geometry.callbacks;

public interface StringArrayPredicate {
    boolean validate(String[] values);
}
