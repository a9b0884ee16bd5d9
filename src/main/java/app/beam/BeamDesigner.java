/*
 * Builds and animates a 3D model of a beam that is fixed at one end and loaded by a force at its
 * free end. The beam is split at a section into two meshes, with three load arrows and a stress
 * field drawn at that section. Table rows drive the setters, which keep moment tied to force,
 * length and distance, the section values tied to width and height, and bending stress tied to
 * moment. Each frame, update advances an oscillating loadFactor and calls refresh, which runs
 * recalculate to derive arrow sizes, anchor points and the section's slope and deflection. The
 * renderer pulls poses through the SampleFunction callbacks, whose layout methods reshape the
 * meshes from the values of the latest recalculate.
 */
package app.beam;

import android.content.Context;
import android.graphics.Color;

import app.geometry.callbacks.ParameterControl;
import app.geometry.callbacks.PointMapper;
import app.chart.ChartView;
import app.chart.MathUtils;
import app.chart.Plot;
import app.chart.TableBar;
import app.chart.ValueTable;
import app.chart.ViewCycler;
import app.jalvalio.Cuboid;
import app.jalvalio.GlRenderer;
import app.jalvalio.PolyLineModel;
import app.jalvalio.Scene;
import app.jalvalio.VectorModel;

import java.util.HashMap;

public class BeamDesigner extends Scene {
    /**
     * Chart polygon created near the end of the constructor; recalculate wraps its work between
     * disableLayout and markDirty on it.
     */
    Plot panel;
    /**
     * The bars array passed in; the constructor writes the button bar into slot 2.
     */
    TableBar[] elements;

    /**
     * beam0 is a block with a constant pose; beam1 runs from the fixed end to distance, and beam2
     * from distance to length.
     */
    public Cuboid beam0 = null, beam1 = null, beam2 = null;
    /**
     * vector1 is the end load; vector2 and vector3 are an equal and opposite pair at the section.
     */
    public VectorModel vector1 = null, vector2 = null, vector3 = null;
    /**
     * Stress field drawn across the section at distance.
     */
    public PolyLineModel field = null;

    /**
     * Map keys, each set in the constructor as sceneName plus a suffix and read by register.
     */
    public String beam0Key, beam1Key, beam2Key;
    public String vector1Key, vector2Key, vector3Key;
    public String fieldKey;

    /**
     * Each of the seven SampleFunction fields forwards to one layout method. Every layout method
     * ignores u and v and returns a six-slot pose.
     */
    SampleFunction beam0Mapper = new SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamDesigner.this.layoutBeam0(u, v);
        }
    };

    SampleFunction beam1Mapper = new SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamDesigner.this.layoutBeam1(u, v);
        }
    };

    SampleFunction beam2Mapper = new SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamDesigner.this.layoutBeam2(u, v);
        }
    };

    SampleFunction vector1Mapper = new SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamDesigner.this.layoutVector1(u, v);
        }
    };

    SampleFunction vector2Mapper = new SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamDesigner.this.layoutVector2(u, v);
        }
    };

    SampleFunction vector3Mapper = new SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamDesigner.this.layoutVector3(u, v);
        }
    };

    SampleFunction fieldMapper = new SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamDesigner.this.layoutField(u, v);
        }
    };

    // beam0
    float beam0Width = 72f, beam0Height = 150f, beam0Depth = 10f;

    // beam1
    float minWidth = 30f, maxWidth = 60f, width = 40f;
    /**
     * formatHeight and formatLength lerp the slider value between these bounds, and formatWidth
     * uses minWidth and maxWidth the same way.
     */
    float minHeight = 60, maxHeight = 100f, height = 100f;
    float minLength = 100f, maxLength = 240f, length = 200f;

    // length of beam1; beam2 covers the rest
    float distance = 200f;

    /**
     * Arrow anchor points in model units, refreshed by recalculate through transformPoint so the
     * arrows ride on the bent beam.
     */
    float[] vector1Pos, vector2Pos, vector3Pos;
    /**
     * sigmab is bending stress, moment / sectionModulus, in N/mm2.
     */
    float sigmab, jointGap;

    float force = 0f;
    /**
     * Evaluated while force is still 0, so moment starts at 0. Afterwards the force, length and
     * distance setters reset it to force * (length - distance), the lever from the end load to the
     * section.
     */
    float moment = distance * force;  // N·mm
    /**
     * gain multiplies every deflection and slope, so at 0 the beam is drawn straight.
     */
    float gain = 0f;
    float youngsModulus = 210000f;  // N/mm2

    // I = b*h^3/12
    float momentOfInertia = width * power(height, 3) / 12f;  // mm^4
    /**
     * Scales how fast phase advances in update.
     */
    float omega = 3f;

    /**
     * W = b*h^2/6. With the defaults 40 and 100 this is about 66,667 mm^3, and momentOfInertia is
     * about 3,333,333 mm^4.
     */
    float sectionModulus = width * power(height, 2) / 6f;  // mm^3

    float vector1Length, vector2Length, vector3Length;
    /**
     * sectionSlope and sectionDeflection describe the beam at x = distance, and fieldAngle is that
     * slope in degrees.
     */
    float sectionSlope = 0f, fieldAngle = 0f;
    float sectionDeflection = 0f;
    /**
     * update sets loadFactor on each frame.
     */
    float fieldScale = 0f, arrowScale = 0.0001f, loadFactor = 1.0f;

    /**
     * These two mappers hand each mesh vertex to transformPoint. beam1 vertices are measured from
     * the fixed end and beam2 vertices from the section.
     */
    PointMapper beam1Transform = new PointMapper() {
        @Override
        public float[] transform(float[] pt) {
            return mapBeam1Point(pt);
        }
    };

    PointMapper beam2Transform = new PointMapper() {
        @Override
        public float[] transform(float[] pt) {
            return mapBeam2Point(pt);
        }
    };

    /**
     * lastTime starts at 0, so on the first frame dt equals the whole time value.
     */
    float phase = 0f;
    float lastTime = 0f;
    /**
     * Guard flag for refresh.
     */
    boolean updating = false;
    /**
     * Slash-separated model names. The constructor reads indices 0 to 6, so modelNames needs at
     * least seven parts.
     */
    String[] labels;

    /**
     * recalculate runs before the new stress is stored. It never reads sigmab, so this order
     * leaves its results unchanged. Every setter that ends in setSigmab therefore triggers a full
     * recalculate. The return value is what layers[0].setValue gives back, which the formatters
     * print.
     */
    public float setSigmab(float sigmab) {
        recalculate();
        this.sigmab = sigmab;
        return layers[0].setValue("sigmab", sigmab);
    }

    /**
     * Stores into sectionModulus only. The jointGap field stays 0 from the constructor, so the
     * jointGap/2 terms in layoutBeam1 and layoutBeam2 add nothing.
     */
    public float setWb(float wb) {
        // A wb of 0 makes moment / wb infinite, or NaN when moment is also 0.
        sectionModulus = wb;
        setSigmab(moment / wb);
        return layers[0].setValue("wb", wb);
    }

    /**
     * Recomputes both section values from the new width and the current height. Example: width 30
     * and height 100 give Wb 50,000 mm^3 and Iy 2,500,000 mm^4, and the Wb step also updates
     * sigmab.
     */
    public float setWidth(float width) {
        this.width = width;
        setWb(width * power(height, 2) / 6f);
        setIy(width * power(height, 3) / 12f);
        return layers[0].setValue("width", width);
    }

    /**
     * Standard end-loaded cantilever deflection F/(6EI)*(3Lx^2 - x^3). Example: F 1000, L 200, I
     * 3,333,333, E 210000 and x 200 give about 0.00381, equal to FL^3/(3EI).
     */
    float deflectionAt(float force, float length, float Iz, float E, float x) {
        return force / (E * 6f * Iz) * (length * 3f * power(x, 2) - power(x, 3));
    }

    /**
     * phase grows by the current MathUtils.defaultCurve value times omega times dt, so a curve
     * value of 0 freezes the motion. loadFactor = (sine(phase)+1)/2, so phase 0 gives 0.5. refresh
     * then recomputes every derived value on each frame.
     */
    @Override
    public void update(float[] viewMatrix, float[] projectionMatrix, float[] ambientColor, HashMap<String, GlRenderer> renderers, float progress, float time, int[] programs) {
        float dt = time - lastTime;
        lastTime = time;
        phase += MathUtils.defaultCurve.getCurrent()[0] * omega * dt;
        loadFactor = 0.5f * (sine(phase) + 1f);
        refresh();
    }

    /**
     * Adds the scene and its seven models under their keys, which only the constructor sets.
     * Always returns true.
     */
    @Override
    public boolean register(HashMap<String, Scene> map) {
        map.put(sceneName, this);
        map.put(beam0Key, beam0);
        map.put(beam1Key, beam1);
        map.put(beam2Key, beam2);
        map.put(vector1Key, vector1);
        map.put(vector2Key, vector2);
        map.put(vector3Key, vector3);
        map.put(fieldKey, field);
        return true;
    }

    /**
     * Bends one point of the unloaded beam. xt = tip[2] + base z is its distance from the fixed
     * end. The point is moved by -deflection in its second component and turned by the local slope
     * angle. With gain 0 both terms are 0, and the point comes back unchanged.
     */
    float[] transformPoint(float[] tip, float[] base) {
        float x, y, z;
        x = base[0];
        y = base[1];
        z = base[2];
        // base z is the vertex's own position along its mesh, and tip[2] shifts it so xt counts
        // from the fixed end.
        float xt = tip[2] + z;
        // Span and x carry modelScale, while force, Iz and E do not.
        float deflection = gain * deflectionAt(loadFactor * force, modelScale * length, momentOfInertia, youngsModulus, xt);
        float slope = gain * slopeAt(loadFactor * force, modelScale * length, momentOfInertia, youngsModulus, xt);
        float angle = arcTan(slope);
        // The first component passes through. The offset y is rotated by the slope angle, so
        // points above and below the axis keep their distance from it as the beam tilts.
        return new float[] { x, -deflection + y * cosine(angle), z + y * sine(angle) };
    }

    /**
     * Slope of the same cantilever, F/(EI)*(Lx - x^2/2). At x = L with F 1000, L 200, I 3,333,333
     * and E 210000 it is about 2.857e-5.
     */
    float slopeAt(float force, float length, float Iz, float E, float x) {
        return force / (E * Iz) * (length * x - power(x, 2) * 0.5f);
    }

    /**
     * Resets E, fieldScale and arrowScale on every call, so other values stored in those fields last
     * only until the next recalculate. panel must already exist, because the first statement uses
     * it.
     */
    public void recalculate() {
        panel.disableLayout();

        youngsModulus = 210000f;

        fieldScale = 0.01f;
        arrowScale = 0.00005f;

        // Force of the couple that carries the moment over a lever of two thirds of the height.
        // Example: F 1000, length 200, distance 150 and height 100 give 1000 * 50 / (2/3) / 100 =
        // 750.
        float bend = force * (length - distance) / (2f / 3f) / height;

        // beam2 gets one tint when its length is zero and another otherwise.
        if (length == distance) {
            beam2.setTint(new float[] { 0.0f, 0, 0,  0f });
        }

        if (length != distance) {
            beam2.setTint(new float[] { 0.5f, 0.0f, 0.5f,  0f });
        }

        // Arrow sizes scale with load and animation phase. Example: F=1000, loadFactor 1,
        // arrowScale 5e-5 gives vector1Length = -0.05. vector3 always has the opposite sign of
        // vector2.
        vector1Length = -loadFactor * force * arrowScale;
        // With bend 750 and loadFactor 1, vector2Length is 0.0375 and vector3Length is -0.0375.
        vector2Length = bend * loadFactor * arrowScale;
        vector3Length = -bend * loadFactor * arrowScale;

        // sectionSlope takes the slope at the section x = distance, and sectionDeflection takes the
        // deflection there. Both are 0 while gain is 0.
        sectionSlope = gain * slopeAt(loadFactor * force, modelScale * length, momentOfInertia, youngsModulus, modelScale * distance);
        sectionDeflection = gain * deflectionAt(loadFactor * force, modelScale * length, momentOfInertia, youngsModulus, modelScale * distance);

        // radians to degrees
        fieldAngle = arcTan(sectionSlope) * 57.29578f;
        // vector1 sits on the top face (y = height/2) at the free end. vector2 and vector3 sit at
        // plus and minus two thirds of the half height at the section. That places them two thirds
        // of the height apart, the same lever that bend uses.
        vector1Pos = transformPoint(new float[] {0, 0, 0}, new float[] { 0, modelScale * height / 2f, modelScale * length});
        vector2Pos = transformPoint(new float[] {0, 0, 0}, new float[] { 0, 2f / 3f * modelScale * height / 2f, modelScale * distance});
        vector3Pos = transformPoint(new float[] {0, 0, 0}, new float[] { 0, -2f / 3f * modelScale * height / 2f, modelScale * distance});

        panel.markDirty();
    }

    /**
     * Runs recalculate unless a call is already in progress, in which case the nested call returns
     * without doing any work.
     */
    public void refresh() {
        if (updating) return;
        updating = true;
        recalculate();
        updating = false;
    }

    /**
     * Derived values are seeded first. init then sets up the scene, the seven models are built
     * with their keys assigned inline, and the table rows are added. panel is created just before
     * the first refresh.
     */
    public BeamDesigner(String sceneName, Context context, float scale, float[] size, float[] origin, String modelNames, float[] range, ValueTable[] tables, ChartView[] surfaces, TableBar[] bars) {
        // moment is 0 here, so sigmab starts at 0.
        sigmab = moment / sectionModulus;
        jointGap = 0f;
        // force is 0, so all three arrow lengths start at 0.
        vector1Length = force / 10000f;
        vector2Length = force / 10000f;
        vector3Length = force / 10000f;
        vector1Pos = new float[] {0f, 0, 0};
        vector2Pos = new float[] {0f, 0, 0};
        vector3Pos = new float[] {0f, 0, 0};
        elements = bars;
        String labelGroup = "gBend";
        labels = modelNames.split("/");

        init(labelGroup, sceneName, context, scale, labels[0], new float[]{0f, 0, 0f, 0, 0, 0}, sampleFunction, range, "gBend = %f", tables);

        beam0 = new Cuboid(beam0Key = sceneName + ".beam0", context, scale, new int[] { 2, 2, 2 }, new float[]{ beam0Width, beam0Height, beam0Depth }, origin, beam0Mapper, labels[1], new float[] {0, 0, 1f, 0f});
        // beam1 and beam2 share width and height. Their lengths, distance and length - distance,
        // add up to the full beam, and beam1 gets the denser grid.
        beam1 = new Cuboid(beam1Key = sceneName + ".beam1", context, scale, new int[] { 3, 10, 20 }, new float[]{ width, height, distance }, origin, beam1Mapper, labels[0], new float[] {0, 0, 0.5f, 0f});
        beam2 = new Cuboid(beam2Key = sceneName + ".beam2", context, scale, new int[] { 3, 5, 10 }, new float[]{ width, height, length - distance }, origin, beam2Mapper, labels[2], new float[] {0, 0, 0.5f, 0f});

        vector1 = new VectorModel(vector1Key = sceneName + ".vector1", context, 2f, new float[] {0.075f, 0.48f, 20, 1.0f}, new float[] { 0, 0, 0, 0, 0, 0 }, vector1Mapper, labels[4], new float[]{0f, 0, 1f, 0f}, tables);
        vector2 = new VectorModel(vector2Key = sceneName + ".vector2", context, 2f, new float[] {0.075f, 0.48f, 20, 1.0f}, new float[] { 0, 0, 0, 0, 0, 0 }, vector2Mapper, labels[5], new float[]{0f, 0, 1f, 0f}, tables);
        vector3 = new VectorModel(vector3Key = sceneName + ".vector3", context, 2f, new float[] {0.075f, 0.48f, 20, 1.0f}, new float[] { 0, 0, 0, 0, 0, 0 }, vector3Mapper, labels[6], new float[]{0f, 0, 1f, 0f}, tables);

        // The field is sized to 98% of the cross-section. layoutField later reloads it using
        // modelScale in place of scale.
        float k = 0.98f * scale;
        field = new PolyLineModel(fieldKey = sceneName + ".field", context, new float[] { width * k, k * height, 0.3f }, new int[] { 15, 35 }, origin, fieldMapper, labels[3], new float[] {0, 0, 1f, 0f});

        // In each row, formatValue maps the slider value onto a range and applies it through the
        // setter, so formatting changes state. onChanged reruns recalculate through refresh.
        // setValue hands the raw value straight to the setter.
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatWidth(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("width");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setWidth(value);
            }
        });

        tables[0].addRow(new ParameterControl() {

            @Override
            public String formatValue(float value) {
                return formatHeight(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("height");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setHeight(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatWb(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("wb");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setWb(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatIy(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("Iy");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setIy(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatForce(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("force");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setForce(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatLength(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("length");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setLength(value);
            }
        });

        tables[0].addRow(new ParameterControl() {

            @Override
            public String formatValue(float value) {
                return formatDistance(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("distance");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setDistance(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatMoment(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("moment");

            }
            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setMoment(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatSigmab(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("sigmab");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setSigmab(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatGain(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("gain");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setGain(value);
            }
        });

        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return formatOmega(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("omega");
            }

            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void setValue(float value) {
                setOmega(value);
            }
        });

        // bars[2] holds buttons for the four derived rows, which are then passed to disableRows.
        bars[2] = tables[0].buildButtonBar(
                surfaces, new String[]{"moment", "sigmab", "wb", "Iy"});
        tables[0].disableRows(new String[]{"moment", "sigmab", "wb", "Iy"});
        surfaces[0].tabs = new ViewCycler(new String[]{ "noBar", "buttons", "table" });
        // recalculate calls into panel, so the refresh that follows is the first full recalculate.
        panel = surfaces[0].addPolygon("bend", new float[]{ 0.01f, 0.9f, 0.12f, 0.6f }, new int[]{ 20, 20 },
                new float[]{ 0, 0, 2, 2 }, false, true, MathUtils.createPaint(Color.LTGRAY, 5), true);
        refresh();
    }

    float[] mapBeam1Point(float[] point) {
        return transformPoint(new float[] {0, 0, 0}, point);
    }

    /**
     * With tip z = modelScale * distance, a beam2 vertex at local z = 10 bends as if it lay at
     * modelScale * distance + 10 from the fixed end.
     */
    float[] mapBeam2Point(float[] point) {
        return transformPoint(new float[] { 0, 0, modelScale * distance }, point);
    }

    /**
     * Constant pose that ignores all parameters.
     */
    private float[] layoutBeam0(float u, float v) {
        return new float[]{ 0, 0, 0, 0, 180, 0 };
    }

    /**
     * Rebuilds beam1 with the current section and length distance, passing ratio = distance /
     * length (0.75 for 150 of 200). Each vertex is bent through beam1Transform, and the pose stays
     * at the origin.
     */
    private float[] layoutBeam1(float u, float v) {
        float ratio = distance / length;
        beam1.updateModel(new float[]{ width, height, distance - jointGap / 2f }, ratio, beam1Transform);
        return new float[]{ 0, 0, 0, 0, 0, 0 };
    }

    /**
     * Rebuilds beam2 with the remaining length and shifts it along z so it starts at the section.
     */
    private float[] layoutBeam2(float u, float v) {
        beam2.updateModel(new float[]{ width, height, length - distance - jointGap / 2f }, 1f, beam2Transform);
        return new float[]{ 0, 0, modelScale * (distance + jointGap / 2f), 0, 0, 0 };
    }

    /**
     * The field's depth is the animated stress times fieldScale, so it rises and falls with
     * loadFactor. The grid counts truncate, so width 40 and height 100 give 10 by 25. The pose
     * lowers it by sectionDeflection and turns it by fieldAngle in the fourth slot so it follows
     * the bent section.
     */
    private float[] layoutField(float u, float v) {
        float k = 0.98f;
        float[] model = new float[] {
                modelScale * k * width, modelScale * k * height,  loadFactor * sigmab * fieldScale };
        int[] grid = new int[] {
                (int)(width / 4f), (int)(height / 4f) };
        field.reloadModel(model, grid);
        return new float[]{ 0, -sectionDeflection, modelScale * distance, fieldAngle, 0, 0 };
    }

    /**
     * Only the y and z of the anchor are used; the x from transformPoint is dropped.
     */
    private float[] layoutVector1(float u, float v) {
        vector1.update(vector1Length);
        return new float[] { 0, vector1Pos[1], vector1Pos[2],  0, 0, 0 };
    }

    /**
     * Both section arrows get this angle, 90 degrees more than the field, and differ only in
     * anchor and in the sign of their length.
     */
    private float[] layoutVector2(float u, float v) {
        vector2.update(vector2Length);
        return new float[] { 0, vector2Pos[1], vector2Pos[2],  90f + fieldAngle, 0, 0 };
    }

    private float[] layoutVector3(float u, float v) {
        vector3.update(vector3Length);
        return new float[] { 0, vector3Pos[1], vector3Pos[2],  90f + fieldAngle, 0, 0 };
    }

    /**
     * The slider value goes through snapInterpolated with bounds 0 and maxLength. The setter's
     * return value is printed, and startAction receives the label.
     */
    public String formatDistance(float value) {
        String name = resolveName("distance");
        String label = String.format(name,
                setDistance(MathUtils.snapInterpolated(0, value,
                        maxLength, new float[]{ 0, maxLength }, 0.05f)));
        startAction(label);
        return label;
    }

    /**
     * Force range is 0 to 15000.
     */
    public String formatForce(float value) {
        String name = resolveName("force");
        String label = String.format(name,
                setForce(MathUtils.snapInterpolated(0, value,
                        15000, new float[]{ 0, 15000 }, 0.05f)));
        startAction(label);
        return label;
    }

    /**
     * Gain uses an upper bound of 5e7 with the pair 0 and 1e7.
     */
    public String formatGain(float value) {
        String name = resolveName("gain");
        String label = String.format(name,
                setGain(MathUtils.snapInterpolated(0, value,
                        5e7f, new float[]{ 0, 1e7f }, 0.05f)));
        startAction(label);
        return label;
    }

    /**
     * Height is lerped between minHeight and maxHeight, 60 to 100.
     */
    public String formatHeight(float value) {
        String name = resolveName("height");
        String label = String.format(name,
                setHeight(MathUtils.lerp(minHeight, value, maxHeight)));
        startAction(label);
        return label;
    }

    /**
     * Lerps 0 to 1 and stores the result directly as momentOfInertia.
     */
    public String formatIy(float value) {
        String name = resolveName("Iy");
        String label = String.format(name,
                setIy(MathUtils.lerp(0f, value, 1f)));
        startAction(label);
        return label;
    }


    public String formatLength(float value) {
        String name = resolveName("length");
        String label = String.format(name,
                setLength(MathUtils.lerp(minLength, value, maxLength)));
        startAction(label);
        return label;
    }

    /**
     * The slider spans 0 to 1000 N·mm, and the printed value is the setter's moment / 1000.
     */
    public String formatMoment(float value) {
        String name = resolveName("moment");
        String label = String.format( name,
                setMoment(MathUtils.lerp(0, value, 1e3f)));
        startAction(label);
        return label;
    }

    /**
     * Omega range is 0 to 10.
     */
    public String formatOmega(float value) {
        String name = resolveName("omega");
        String label = String.format(name,
                setOmega(MathUtils.snapInterpolated(0, value,
                        10, new float[]{ 0, 10 }, 0.05f)));
        startAction(label);
        return label;
    }

    /**
     * Stress is lerped between 0 and 1000.
     */
    public String formatSigmab(float value) {
        String name = resolveName("sigmab");
        String label = String.format(name,
                setSigmab(MathUtils.lerp(0f, value, 1e3f)));
        startAction(label);
        return label;
    }

    /**
     * A slider value of 0 gives wb 0.
     */
    public String formatWb(float value) {
        String name = resolveName("wb");
        String label = String.format(name,
                setWb(MathUtils.lerp(0f, value, 1f)));
        startAction(label);
        return label;
    }

    /**
     * Width is lerped between minWidth and maxWidth, 30 to 60.
     */
    public String formatWidth(float value) {
        String name = resolveName("width");
        String label = String.format(name,
                setWidth(MathUtils.lerp(minWidth, value, maxWidth)));
        startAction(label);
        return label;
    }

    /**
     * moment is computed before the length check. When distance exceeds length,
     * setLength(distance) raises length to match and recomputes moment as force * 0. The mutual
     * calls stop because setLength calls back only when distance > length, which is then false.
     */
    public float setDistance(float distance) {
        this.distance = distance;
        setMoment(force * (length - distance));
        if (length < distance) setLength(distance);
        return layers[0].setValue("distance", distance);
    }

    /**
     * Example: force 1000 with length 200 and distance 150 gives a moment of 50,000 N·mm.
     */
    public float setForce(float force) {
        this.force = force;
        setMoment((length - distance) * force);
        return layers[0].setValue("force", force);
    }

    /**
     * No recalculate here; the new gain shows at the next refresh, either from onChanged or from
     * the next frame.
     */
    public float setGain(float gain) {
        this.gain = gain;
        return layers[0].setValue("gain", gain);
    }


    /**
     * Example: height 60 with width 40 gives Wb 24,000 mm^3 and Iy 720,000 mm^4.
     */
    public float setHeight(float height) {
        this.height = height;
        setWb(width * power(height, 2) / 6f);
        setIy(width * power(height, 3) / 12f);
        return layers[0].setValue("height", height);
    }

    /**
     * Stores only. sigmab is unchanged, and deflections pick up the new value at the next
     * recalculate.
     */
    public float setIy(float Iy) {
        this.momentOfInertia = Iy;
        return layers[0].setValue("Iy", Iy);
    }

    /**
     * Distance is clamped first. Example: with distance 200, setLength(150) moves distance to 150
     * and moment becomes 0.
     */
    public float setLength(float length) {
        this.length = length;
        if (distance > length) setDistance(length);
        setMoment(force * (length - distance));
        return layers[0].setValue("length", length);
    }

    /**
     * sigmab follows as moment / sectionModulus, for example 50,000 / 66,667 = 0.75 N/mm2. The
     * stored moment stays in N·mm, while the row gets moment / 1000.
     */
    public float setMoment(float moment) {
        this.moment = moment;
        setSigmab(moment / this.sectionModulus);
        return layers[0].setValue("moment", moment / 1000f);
    }

    /**
     * Stored only; update reads it on the next frame.
     */
    public float setOmega(float omega) {
        this.omega = omega;
        return layers[0].setValue("omega", omega);
    }
}
