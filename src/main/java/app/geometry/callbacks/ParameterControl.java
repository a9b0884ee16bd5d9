/*
 * Callback for one adjustable value: its labels, display text, new value and change notice.
 */
package app.geometry.callbacks;

public interface ParameterControl {
    String formatValue(float value);

    String[] getLabels();

    void onChanged();

    void setValue(float value);
}
