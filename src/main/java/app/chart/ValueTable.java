/*
 * Builds a TableLayout of parameter rows, each a TableRow of five clickable cells with weights 10,
 * 2, 1, 4 and 4, and keeps the row data in a map keyed by insertion index. Selecting a row colours
 * it red and the others black, makes the row's ParameterControl the active control, and pushes the
 * row's label and formatted value to the ribbon of the first chart. Most lookups by name go
 * through indexOf, a linear scan that shows a toast when the name is missing. currentIndex and
 * pendingIndex hold the current and the remembered selection.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.geometry.callbacks.ParameterControl;

import java.util.HashMap;

public class ValueTable {
    /**
     * Keys run from 0 to size − 1 because both add methods insert at rows.size(); every loop and
     * index check here depends on that.
     */
    public HashMap<Integer, Row> rows;
    /**
     * Filled only by addRow, not by addRows. Each value is a one-element array holding the row's
     * index.
     */
    public HashMap<String, int[]> rowIndices;
    /**
     * Its length of 5 also sets the number of cells per row and the number of columns every loop
     * walks through.
     */
    public int[] gravities = {Gravity.LEFT, Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT, Gravity.CENTER};
    private float[] weights = {10, 2, 1, 4, 4};
    public int currentIndex;
    /**
     * -1 until commitPending copies a valid currentIndex.
     */
    public int pendingIndex;
    float dragOffset;
    /**
     * A default control until selectRow replaces it with the selected row's own control.
     */
    public ParameterControl control;

    public View.OnClickListener clickListener;
    public TableLayout table;
    public Context context;
    ChartView[] charts;

    public ValueTable(Context context, View.OnClickListener clickListener, ChartView[] charts) {
        rows = new HashMap<>();
        rowIndices = new HashMap<>();
        currentIndex = 0;
        pendingIndex = -1;
        dragOffset = 0;
        control = new ParameterControl() {
            @Override
            public String formatValue(float v) {
                return "globalDefault = " + v;
            }

            @Override
            public void setValue(float v) {

            }

            @Override
            public void onChanged() {

            }

            @Override
            public String[] getLabels() {
                return new String[]{"default", "default", "globalDefault"};
            }
        };
        this.context = context;
        this.clickListener = clickListener;
        this.charts = charts;
        table = new TableLayout(context);
    }

    /**
     * An unknown name returns 0 and changes nothing. Otherwise the ribbon and the row's value cell
     * both show the value, formatted with labels[4], even if the row is not selected.
     */
    public float setValue(String name, float value) {

        int index = indexOf(name);
        if (!MathUtils.inIndexRange(index, rows.size())) return 0.0f;
        Row row = rows.get(index);
        charts[0].setRibbonValue(String.format(row.labels[4], value));
        rows.get(index).updateValue(value);
        return value;
    }

    /**
     * Returns the first row whose name matches. A miss shows a toast and returns -1.
     */
    public int indexOf(String name) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).name.equals(name)) return i;
        }
        MathUtils.showToast("error: gValueTable.getLineNumber(name) => parameter: <" + name + "> does not exist");
        return -1;
    }

    /**
     * Adds buttons in row order and skips every name listed in exclude.
     */
    public TableBar buildButtonBar(ChartView[] vChartView, String[] exclude) {
        TableBar tBar = new TableBar(context, -1, "buttonBar");
        for (int i = 0; i < rows.size(); i++) {
            String key = rows.get(i).name;
            if (!MathUtils.containsString(exclude, key)) tBar.addButton(key, vChartView, this, 1.0f);
        }
        tBar.applyWeightSum();
        return tBar;
    }

    /**
     * The last row gets no "/" separator. Commas become dots so locale decimal commas read as
     * points. For example, name "a", separator "=" and value text "1,5" give "a=1.5/". A disabled row
     * yields an empty string.
     */
    public String describeRow(int index, String separator) {
        String suffix = index == rows.size() - 1 ? "" : "/";
        Row row = rows.get(index);
        if (row.disabled) return "";
        String nameString = String.format("%s", row.name);
        String valueString = String.format(row.labels[4], row.value);
        return (nameString + separator + valueString + suffix).replace(",", ".");
    }

    /**
     * An out-of-range currentIndex leaves pendingIndex unchanged.
     */
    public void commitPending() {
        if (!MathUtils.inIndexRange(currentIndex, rows.size())) return;
        pendingIndex = currentIndex;
    }

    public void adjustCurrent(float value) {
        // The offset is run through MathUtils.clampFloat with the bounds -0.5 and 0.5. The string
        // that formatValue returns is discarded.
        dragOffset = MathUtils.clampFloat(-0.5f, dragOffset + value, 0.5f);
        rows.get(currentIndex).control.formatValue(dragOffset);
    }

    /**
     * An out-of-range index turns every row black. Disabled rows stay dark cyan whichever colour
     * is asked for.
     */
    public void highlightRow(int selectedIndex) {
        for (int i = 0; i < rows.size(); i++) {
            if (i != selectedIndex) setRowColor(i, Color.BLACK);
            if (i == selectedIndex) setRowColor(i, Color.RED);
        }
    }

    public void setRowColor(int index, int pColor) {
        int color = rows.get(index).disabled ? ColorPalette.darkCyan : pColor;
        for (int j = 0; j < gravities.length; j++) {
            rows.get(index).cells[j].setTextColor(color);
        }
    }

    /**
     * labels starts with placeholder tokens and is then replaced by the tokens parsed from the
     * name. labels[1] is used as the ribbon label and labels[4] as the value format.
     */
    public class Row {
        public String name;
        public TextView[] cells;
        public ParameterControl control;
        public String[] labels;
        public float value;
        public boolean disabled;

        public Row(String vName, TextView[] vCells, ParameterControl vControl, float vValue) {
            name = null;
            cells = null;
            control = null;
            labels = new String[]{"nName", "noLabel", "noFormula", "noEqual", "noFormat", "noValue", "noUnit"};
            value = 0;
            disabled = false;
            name = vName;
            cells = vCells;
            control = vControl;
            value = vValue;
            labels = MathUtils.parseTextTokens(name);
        }

        /**
         * Only stops clicks; the dark cyan colour comes from setRowColor.
         */
        public void disable() {
            disabled = true;
            for (int i = 0; i < cells.length; i++) cells[i].setClickable(false);
        }

        public void updateValue(float value) {
            this.value = value;
            // labels[4] must be a format string with one float conversion; for example, "%.2f"
            // shows 1.5 as "1.50".
            cells[3].setText(String.format(labels[4], value));
        }
    }

    /**
     * The order matters. currentIndex must be set before commitPending copies it. The table-wide
     * control then becomes the row's own control. Null charts or a bad index change nothing.
     */
    public void selectRow(int index, ChartView[] charts) {
        if(charts == null){return;}
        if (!MathUtils.inIndexRange(index, rows.size())) return;
        currentIndex = index;
        highlightRow(index);
        commitPending();
        Row row = rows.get(currentIndex);
        control = row.control;
        charts[0].setRibbonLabel(row.labels[1]);
        charts[0].setRibbonValue(String.format(row.labels[4], row.value));
    }

    /**
     * Matches the view by identity against every cell of every row and selects the first row that
     * owns it. A view that belongs to no row does nothing.
     */
    public void selectRowForView(View vView, ChartView[] charts) {
        for (int i = 0; i < rows.size(); i++) for (int j = 0; j < gravities.length; j++)
            if (vView == rows.get(i).cells[j]) {
                selectRow(i, charts);
                return;
            }
    }


    private TextView createCell(Context context, int column) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.GRAY);
        textView.setBackgroundColor(Color.WHITE);
        textView.setAlpha(.7f);
        textView.setText("-");
        textView.setTextSize(15);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(gravities[column]);
        textView.setPadding(0, 0, 0, 10);
        textView.setClickable(true);
        textView.setOnClickListener(clickListener);
        // addRow and addRows pass their own layout params to addView, and those replace the params
        // set here.
        textView.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1.0f));
        return textView;
    }


    /**
     * Adds the weights with truncation to int at each step. The weights shown are whole numbers,
     * so the total is 21.
     */
    private int totalWeight() {
        int sum = 0;
        for (int j = 0; j < weights.length; j++) {
            sum = (int) (sum + weights[j]);
        }
        return sum;
    }

    /**
     * getLabels must return at least seven entries: the trimmed name at [0] and a number at [6]
     * that Float.parseFloat can read, or a NumberFormatException is thrown. A duplicate name
     * overwrites its rowIndices entry but still appends a new row.
     */
    public void addRow(ParameterControl vControl) {
        int last = rows.size();
        String[] meta = vControl.getLabels();
        String name = meta[0].trim();
        float value = Float.parseFloat(meta[6].trim());
        rowIndices.put(name, new int[]{rows.size()});
        rows.put(last, new Row(name, new TextView[5], vControl, value));
        TableRow tableRow = new TableRow(context);
        tableRow.setWeightSum(totalWeight());
        tableRow.setHorizontalGravity(Gravity.LEFT);

        for (int j = 0; j < gravities.length; j++) {
            rows.get(last).cells[j] = createCell(context, j);
            tableRow.addView(rows.get(last).cells[j], new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights[j]));
        }

        MathUtils.formatTextViewsFloat(rows.get(last).cells, LabelTable.lookup(name), value, "#");
        table.addView(tableRow);
    }

    /**
     * controllers must be keyed from 0 to its size − 1, and names and values must be at least that
     * long. New rows are appended after the existing ones, and rowIndices is not updated.
     */
    public void addRows(HashMap<Integer, ParameterControl> controllers, String[] names, float[] values) {

        int numRows = controllers.size();
        int offset = rows.size();

        for (int i = 0; i < numRows; i++) {
            int last = offset + i;
            rows.put(last, new Row(names[i], new TextView[5], controllers.get(i), values[i]));
            TableRow tableRow = new TableRow(context);
            tableRow.setWeightSum(totalWeight());
            tableRow.setHorizontalGravity(Gravity.LEFT);

            for (int j = 0; j < gravities.length; j++) {
                rows.get(last).cells[j] = createCell(context, j);
                tableRow.addView(rows.get(last).cells[j], new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights[j]));
            }

            MathUtils.formatTextViewsFloat(rows.get(last).cells, LabelTable.lookup(names[i]), values[i], "#");
            table.addView(tableRow);
        }
    }

    public void selectPending(ChartView[] charts) {
        // Does nothing until a valid pending index has been committed.
        if (!MathUtils.inIndexRange(pendingIndex, rows.size())) return;
        currentIndex = pendingIndex;
        selectRow(currentIndex, charts);
    }

    /**
     * Disables every row whose name matches any given name, duplicates included.
     */
    public void disableRows(String[] names) {
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < rows.size(); j++) {
                if (names[i].equals(rows.get(j).name)) rows.get(j).disable();
            }
        }
    }

    public boolean selectByName(String name, ChartView[] charts) {
        // Always returns true. An unknown name shows a toast, and selectRow then ignores the -1
        // index.
        selectRow(indexOf(name), charts);
        return true;
    }

    public float getValue(String string, float defaultValue) {
        int id = indexOf(string);
        // A missing name returns defaultValue after indexOf has shown its toast.
        return (id != -1) ? rows.get(id).value : defaultValue;
    }

    /**
     * Wraps to row 0 after the last row and uses the charts given to the constructor. With no
     * rows, currentIndex stays 0 and selectRow does nothing.
     */
    public void nextRow() {
        currentIndex++;
        if (currentIndex >= rows.size()) currentIndex = 0;
        selectRow(currentIndex, charts);
    }

    public void resetByName(String name)
    {
        int id = indexOf(name);
        if(id  != -1){// -1 non existent name
            // Only notifies the row's control; the stored value and the cells are left unchanged
            // here.
            rows.get(id).control.onChanged();
        }
    }

    public void selectRandomRow(ChartView[] charts){
        // Passes 0 and size − 1 as the bounds; selectRow then checks that the result is in range.
        selectRow(MathUtils.randomInt(0, rows.size() - 1), charts);
    }

    public void setRowOffset(String name, float offsetValue) {
        int id = indexOf(name);
        if(id != -1) {
            // Forwards the offset to the row's control; the row's stored value is not changed
            // here.
            rows.get(id).control.setValue(offsetValue);
        }
    }
}
