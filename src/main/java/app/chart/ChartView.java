/*
 * Keeps named Plot layers in a map, draws every one of them in onDraw, and passes visibility
 * changes, tags and commands to each layer except the one named "ribbon". The ribbon layer is also
 * reached directly by name so its label and value text can be replaced. The HTML label views of
 * any layer can be moved into a TableLayout. Redraw requests go through postInvalidate, either for
 * a layer's stored rectangle or for a segment mapped into pixels.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChartView extends View {

    /**
     * Keyed by layer name, so adding a name that already exists replaces that layer. HashMap
     * iteration order is not fixed, so the order in which layers are drawn and updated is not
     * fixed either.
     */
    public HashMap<String, Plot> layers;
    /**
     * Zero until the first onDraw, and then the canvas height from the latest draw.
     */
    public int height;
    public TableLayout table;
    public ViewCycler tabs;

    /**
     * Passed unchanged to every layer's draw call.
     */
    boolean fullBounds;

    Context context;

    public ChartView(Context context) {
        super(context);
        height = 0;
        layers = new HashMap<>();
        tabs = new ViewCycler(new String[]{"noBar", "buttons", "views", "table"});
        fullBounds = false;
        this.context = context;
        table = new TableLayout(context);
    }

    /**
     * Builds a bold, white, centred label from HTML text and tags it with the name so it can be
     * found later. Its background is a light grey rectangle with corners of radius 15 and a
     * 4-pixel black stroke.
     */
    public TextView createLabel(String s, String name) {
        TextView view = new TextView(context);
        view.setTag(name);
        view.setText(Html.fromHtml(s));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(null, Typeface.BOLD);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.LTGRAY);
        gradientDrawable.setStroke(4, Color.BLACK);
        gradientDrawable.setCornerRadius(15);
        view.setBackground(gradientDrawable);
        return view;
    }

    /**
     * Replaces any layer with the same name. fullBounds is shared by all layers, so the last
     * call's fullBounds decides it for every layer.
     */
    public Plot addPolygon(String name, float[] limits, int[] polyIndices, float[] vertexData, boolean labelsVisible, boolean linesVisible, Paint paint, boolean fullBounds) {
        this.fullBounds = fullBounds;
        layers.put(name, new Plot(name, polyIndices, labelsVisible, linesVisible, paint));
        // The new Plot is read back from the map, so the viewport and the bounds are applied to
        // the entry that was just stored.
        layers.get(name).setViewport(limits);
        layers.get(name).setBounds(vertexData);
        return layers.get(name);
    }

    public void showAll() {

        for (Map.Entry<String, Plot> plot : layers.entrySet()) {
            attachCells(plot.getKey());
        }
    }

    /**
     * An unknown key does nothing. Otherwise each of that layer's HTML label views is added to the
     * table, in the label map's iteration order.
     */
    public void attachCells(String key) {
        if (layers.containsKey(key)) {
            Iterator it = layers.get(key).htmlLabels.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                table.addView(((Plot.HtmlLabel) e.getValue()).view);
            }
        }
    }

    public void invalidateShape(Plot vPlot) {
        // Uses the layer's stored edges. postInvalidate can be called from threads other than the
        // UI thread.
        postInvalidate(vPlot.left, vPlot.bottom, vPlot.right, vPlot.top);
    }

    /**
     * xArray holds two corners in data units, as x, y, x, y. For example, with {1, 2, 3, 4},
     * scaleX 10 and translateX 5, left is 15 and right is 35. Casting to int truncates toward
     * zero.
     */
    public void invalidateSegment(Plot vPlot, float[] xArray) {
        int left = (int) ((xArray[0] * vPlot.scaleX) + vPlot.translateX);
        int right = (int) ((xArray[2] * vPlot.scaleX) + vPlot.translateX);
        int top = (int) ((xArray[1] * vPlot.scaleY) + vPlot.translateY);
        int bottom = (int) ((xArray[3] * vPlot.scaleY) + vPlot.translateY);
        postInvalidate(left, bottom, right, top);
    }

    /**
     * Only data[2] is used, so the array needs at least three entries.
     */
    public void setTags(String[] data) {
        for (Map.Entry<String, Plot> plot : layers.entrySet()) {
            if (!(plot.getValue().name).equals("ribbon"))
                plot.getValue().setTags(data[2]);
        }
    }

    public void invalidateByName(String name) {
        // The name must exist; a missing name leaves vPlot null and the next line throws
        // NullPointerException.
        Plot vPlot = layers.get(name);
        postInvalidate(vPlot.left, vPlot.bottom, vPlot.right, vPlot.top);
    }


    public void applyCommands(String[] data) {
        for (Map.Entry<String, Plot> plot : layers.entrySet()) {
            if (!(plot.getValue().name).equals("ribbon"))
                plot.getValue().applyCommands(data[2]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Refreshes the public height on each draw.
        height = canvas.getHeight();
        int width = canvas.getWidth();
        for (Map.Entry<String, Plot> plot : layers.entrySet()) {
            plot.getValue().draw(canvas, fullBounds);
        }
    }

    public void setAllLabelsVisible(boolean bVis) {
        for (Map.Entry<String, Plot> plot : layers.entrySet()) {
            Plot vPlot = plot.getValue();
            // Leaves out every layer whose name contains "ribbon", not only the layer named
            // exactly "ribbon".
            if (!vPlot.name.contains("ribbon")) vPlot.setHtmlVisibility(bVis);
        }
    }

    public void setAllPolygonsVisible(boolean bVis) {
        for (Map.Entry<String, Plot> plot : layers.entrySet()) {
            Plot vPlot = plot.getValue();
            // Leaves out only the layer named exactly "ribbon".
            if (!vPlot.name.equals("ribbon")) vPlot.setPolygonsVisible(bVis);
        }
    }

    public void setAllTextVisible(boolean bVis) {
        for (Map.Entry<String, Plot> plot : layers.entrySet()) {
            Plot vPlot = plot.getValue();
            if (!vPlot.name.contains("ribbon")) vPlot.setLabelsVisible(bVis);
        }
    }

    public void setAllVisibility(boolean bVis) {
        // Switches polygons, HTML labels and text labels, in that order, for every non-ribbon
        // layer.
        setAllPolygonsVisible(bVis);
        setAllLabelsVisible(bVis);
        setAllTextVisible(bVis);
    }

    public void setRibbonLabel(String str) {
        // Needs a "ribbon" layer with an HTML label "ribbonLabel", or this line throws
        // NullPointerException. The whole view is then invalidated.
        layers.get("ribbon").htmlLabels.get("ribbonLabel").view.setText(str);
        postInvalidate();
    }

    public void setRibbonValue(String str) {
        // Needs a "ribbon" layer with a text label "ribbonValue".
        layers.get("ribbon").labels.get("ribbonValue").text = str;
        postInvalidate();
    }

    public void setRibbonVisible(boolean bVis) {
        // Does nothing when there is no ribbon layer.
        if (!layers.containsKey("ribbon")) return;
        layers.get("ribbon").setHtmlVisibility(bVis);
    }

}
