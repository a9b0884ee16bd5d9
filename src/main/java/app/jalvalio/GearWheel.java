/*
 * Builds a gear mesh from a GearGeometry and adds four controls for face width, helix angle,
 * profile shift and tooth count. Each formatter maps the incoming value between fixed bounds,
 * writes it into params, passes it to a getter that queries the first value table, starts an
 * action with the label and returns it. Each control's onChanged then calls rebuild, which builds
 * the mesh again from the updated params. buildModel calls buildGear once per pass and allocates
 * the primitive table after the count pass and the vertices after the measure pass.
 */
package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.ChartView;
import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.chart.ValueTable;
import app.geometry.callbacks.ParameterControl;

public class GearWheel extends Scene {
    /**
     * Mutable geometry shared by the formatters, which write to it, and by rebuild, which reads
     * it.
     */
    public GearGeometry params;

    public GearWheel(String name, Context appContext, float sc, GearGeometry params, float[] translate_xyz, SampleFunction interactionState, String name2, float[] defines, ValueTable[] layers, ChartView[] chart, boolean debug) {
        super();
        this.params = params;
        init("gGearWheel", name, appContext, sc, name2, translate_xyz, interactionState, defines, "gearWheelDefault = %f", layers);
        // Keys come from controls.size(), so the four controls take consecutive keys in the order b,
        // beta, x, z.
        controls.put(controls.size(), new ParameterControl() {
            public String[] getLabels() {
                return new String[]{"b", "b", resolveName("preWidth")};
            }
            public String formatValue(float value) {
                return formatWidth(value);
            }
            public void onChanged() {
                rebuild();
            }
            @Override
            public void setValue(float value) {
                getWidth(value);
            }
        });
        controls.put(controls.size(), new ParameterControl() {
            public String[] getLabels() {
                return new String[]{"beta", "&beta", resolveName("preHelixAngle")};
            }
            public String formatValue(float value) {
                return formatHelixAngle(value);
            }
            public void onChanged() {
                rebuild();
            }
            public void setValue(float value) {

            }
        });
        controls.put(controls.size(), new ParameterControl() {
            public String[] getLabels() {
                return new String[]{"x", "x", resolveName("preDeflection")};
            }
            public String formatValue(float value) {
                return formatDeflection(value);
            }
            public void onChanged() {
                rebuild();
            }
            public void setValue(float value) {

            }
        });
        controls.put(controls.size(), new ParameterControl() {
            public String[] getLabels() {
                return new String[]{"z", "z", resolveName("preNumberOfTeeth")};
            }
            public String formatValue(float value) {
                return formatTeethCount(value);
            }
            public void onChanged() {
                rebuild();
            }
            public void setValue(float value) {

            }
        });

        // Debug rows use the same keys and order as the controls, with the width scaled by sc and
        // the helix angle shown in degrees.
        if (debug) {
            ValueTable table = layers[0];
            table.addRows(controls, new String[]{"b", "beta", "x", "z"},new float[]{
                    this.params.faceWidth * sc,
                    this.params.helixAngle * (float) (180 / Math.PI),
                    this.params.profileShift,
                    this.params.toothCount
            });
        }
        chart[0].tabs = new app.chart.ViewCycler(new String[]{ "noBar", "views", "table"});
        // params is the same object kept in this.params, so later formatter writes reach rebuild.
        mesh = buildModel("modell0", sc, params, translate_xyz, drawInfo);
    }

    public MeshRenderer buildModel(String name0, float sc, GearGeometry rackSpec, float[] translate_xyz, int[] drawInfo) {
        int[] pct = {0};
        int[] vertices_count = {0};
        int[] Mode = {0};
        float[] vertexArray = null;
        int[][] primitivesArray = null;
        int vct = 0;
        for( ; Mode[0] < PASS_COUNT; Mode[0]++) {
            vertices_count[0] = 0;
            // The y shift is 0 x sc, so buildGear gets no extra offset; the remaining literals go
            // to it unchanged.
            buildGear(Mode[0], vertices_count, primitivesArray, pct, vertexArray, MathUtils.shiftY(translate_xyz, 0 * sc), 1, -1, UV_LINEAR, new int[]{ 0,1,2,3, 4 }, sc, rackSpec);
            if (Mode[0] == MODE_COUNT)
                primitivesArray = new int[vertices_count[0]][4];
            if (Mode[0] == MODE_MEASURE) {
                vct = vertices_count[0];
                vertexArray = new float[vct*8];
            }
            if (Mode[0] == MODE_DRAW)
                boundingBox = new BoundingBox(vertexArray, vct, 8);
        }
        return new MeshRenderer(appContext, name0, vertexArray, translate_xyz, drawInfo, primitivesArray);
    }

    /**
     * Replaces mesh with one named "update", using modelScale and origin instead of the
     * constructor's arguments.
     */
    public void rebuild() {
        // Builds a new GearGeometry from the current fields, so each rebuild reflects the latest
        // formatter writes.
        mesh = buildModel("update", modelScale, new GearGeometry(
                params.toothCount,
                params.module,
                params.faceWidth,
                params.helixAngle,
                params.profileShift,
                params.bottomLand), origin, drawInfo);
    }

    String formatWidth(float value) {
        String format = resolveName("b");
        // faceWidth is assigned first, between 0.1 and ten times the module, and the label shows
        // what getWidth returns for it.
        String label = String.format(format, getWidth(params.faceWidth = MathUtils.lerpCentered(value, 0.1f, params.module * 10.0f)));
        startAction(label);
        return label;
    }

    String formatHelixAngle(float value) {
        String format = resolveName("beta");
        // Stored in radians between plus and minus 0.34906584 and shown in degrees; 0.17453292 rad
        // shows as 10.
        String label = String.format(format, getHelixAngle(params.helixAngle = MathUtils.lerpCentered(value, -0.34906584f, 0.34906584f)) * (float) (180 / Math.PI));
        startAction(label);
        return label;
    }

    String formatDeflection(float value) {
        String format = resolveName("x");
        // The profile shift is bounded by -0.5 and 0.5.
        String label = String.format(format, getDeflection(params.profileShift = MathUtils.lerpCentered(value, -0.5f, 0.5f)));
        startAction(label);
        return label;
    }

    String formatTeethCount(float value) {
        String format = resolveName("z");
        // toothCount gets an integer from lerpIntClamped with bounds 5 and 17.
        String label = String.format(format, 1.0f * getTeethCount(params.toothCount = MathUtils.lerpIntClamped(value, 5, 17)));
        startAction(label);
        return label;
    }

    /**
     * Each getter queries the first value table under the same key that the debug rows use.
     */
    public float getWidth(float value) { return layers[0].getValue("b", value); }
    public float getHelixAngle(float value) { return layers[0].getValue("beta", value); }
    public float getDeflection(float value) { return layers[0].getValue("x", value); }
    public float getTeethCount(float value) { return layers[0].getValue("z", value); }
}
