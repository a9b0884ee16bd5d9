/*
 * Builds an animated 3D view of a beam fixed at one end and loaded by a force: a fixed block
 * (beam0), a loaded segment (beam1), an overhang (beam2), three load arrows and a stress field
 * drawn across the section at the load point. Slider rows in tables[0] call the set* methods,
 * which write the shared geometry and load fields and push each value back to the table. Each
 * change ends in recalculate(), which derives arrow values, deflection, slope and displacements.
 * The per-part mappers and point transforms read those fields when the parts are redrawn, and each
 * frame update(...) advances the load oscillation before recalculating.
 */
package app.beam;

import android.content.Context;
import android.graphics.Color;

import app.chart.ChartView;
import app.chart.MathUtils;
import app.chart.Plot;
import app.chart.TableBar;
import app.chart.ValueTable;
import app.chart.ViewCycler;
import app.geometry.callbacks.ParameterControl;
import app.geometry.callbacks.PointMapper;
import app.jalvalio.Cuboid;
import app.jalvalio.GlRenderer;
import app.jalvalio.PolyLineModel;
import app.jalvalio.Scene;
import app.jalvalio.VectorModel;

import java.util.HashMap;

public class BeamBendView extends Scene {
    public Cuboid beam0 = null;
    public Cuboid beam1 = null;
    public Cuboid beam2 = null;
    public VectorModel vector1 = null;
    public VectorModel vector2 = null;
    public VectorModel vector3 = null;
    public PolyLineModel field = null;
    /**
     * Each mapper sends the sample to one private update method. Those methods ignore u and v and
     * return a six-float placement built from whatever state recalculate() last wrote.
     */
    BeamBendView.SampleFunction beam0Mapper = new BeamBendView.SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamBendView.this.updateBeam0(u, v);
        }
    };
    BeamBendView.SampleFunction beam1Mapper = new BeamBendView.SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamBendView.this.updateBeam1(u, v);
        }
    };
    BeamBendView.SampleFunction beam2Mapper = new BeamBendView.SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamBendView.this.updateBeam2(u, v);
        }
    };
    BeamBendView.SampleFunction vector1Mapper = new BeamBendView.SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamBendView.this.updateVector1(u, v);
        }
    };
    BeamBendView.SampleFunction vector2Mapper = new BeamBendView.SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamBendView.this.updateVector2(u, v);
        }
    };
    BeamBendView.SampleFunction vector3Mapper = new BeamBendView.SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamBendView.this.updateVector3(u, v);
        }
    };
    BeamBendView.SampleFunction fieldMapper = new BeamBendView.SampleFunction() {
        @Override
        public float[] sample(float u, float v) {
            return BeamBendView.this.updateField(u, v);
        }
    };
    /**
     * Bounds for the width, height and length sliders; the format methods interpolate a 0..1
     * fraction between each min and max pair.
     */
    float minWidth = 30.0F;
    float maxWidth = 60.0F;
    float minHeight = 60.0F;
    float maxHeight = 100.0F;
    float minLength = 100.0F;
    float maxLength = 240.0F;
    /**
     * beam0 keeps this size for its whole life, because no setter changes these three fields.
     */
    float beam0Width = 72.0F;
    float beam0Height = 150.0F;
    float beam0Depth = 10.0F;
    /**
     * Default section and span. loadDistance equals totalLength, so the view starts with no
     * overhang, and the moment force × (totalLength − loadDistance) is 0 whatever the force.
     */
    float sectionWidth = 40.0F;
    float sectionHeight = 100.0F;
    float totalLength = 200.0F;
    float loadDistance = 200.0F;
    float force = 0.0F;
    float moment;
    float omegaRate;
    float gain;
    float elasticModulus;
    float momentOfInertia;
    float sectionModulus;
    float bendingStress;
    float jointGap;
    float vector1Value;
    float vector2Value;
    float vector3Value;
    float sectionSlope;
    float beamAngleDeg;
    float[] vector1Displacement;
    float[] vector2Displacement;
    float[] vector3Displacement;
    float sectionDeflection;
    /**
     * fieldScale and arrowScale receive their working values (0.01 and 5e-5) only inside
     * recalculate(); the values set in the constructor hold only until its closing update() call.
     */
    float fieldScale;
    float arrowScale;
    float loadFactor;
    PointMapper beam1Transform;
    PointMapper beam2Transform;
    /**
     * phase accumulates across frames in update(...). lastTime stores the previous frame time, so
     * each frame advances the phase by the elapsed time only.
     */
    float phase;
    float lastTime;
    /**
     * Re-entrancy flag read by update(); it is true only while recalculate() is running.
     */
    boolean updating;
    /**
     * Supplied by the caller. Only slot 2 is written here, with the button bar for the derived
     * rows, so the array needs at least three slots.
     */
    TableBar[] gauges;
    String[] labels;
    public String beam0Key;
    public String beam1Key;
    public String beam2Key;
    public String vector1Key;
    public String vector2Key;
    public String vector3Key;
    public String fieldKey;
    Plot plot;

    public BeamBendView(String name, Context context, float scale, float[] bounds, float[] origin, String labelList, float[] placement, ValueTable[] tables, ChartView[] charts, TableBar[] gauges) {
        // Field initializers have already run. loadDistance 200 and force 0 give moment 0, I =
        // 40·100³/12 ≈ 3,333,333, W = 40·100²/6 ≈ 66,667, and the stress is 0/66,667 = 0.
        this.moment = this.loadDistance * this.force;
        this.omegaRate = 3.0F;
        this.gain = 0.0F;
        this.elasticModulus = 210000.0F;
        this.momentOfInertia = this.sectionWidth * Scene.power(this.sectionHeight, 3.0F) / 12.0F;
        this.sectionModulus = this.sectionWidth * Scene.power(this.sectionHeight, 2.0F) / 6.0F;
        this.bendingStress = this.moment / this.sectionModulus;
        this.jointGap = 0.0F;
        this.vector1Value = this.force / 10000.0F;
        this.vector2Value = this.force / 10000.0F;
        this.vector3Value = this.force / 10000.0F;
        this.sectionSlope = 0.0F;
        this.beamAngleDeg = 0.0F;
        this.vector1Displacement = new float[]{0.0F, 0.0F, 0.0F};
        this.vector2Displacement = new float[]{0.0F, 0.0F, 0.0F};
        this.vector3Displacement = new float[]{0.0F, 0.0F, 0.0F};
        this.sectionDeflection = 0.0F;
        this.fieldScale = 0.0F;
        this.arrowScale = 1.0E-4F;
        this.loadFactor = 1.0F;
        // Both transforms are handed to Cuboid.updateModel, which uses them to bend each segment's
        // points through displacementOf.
        this.beam1Transform = new PointMapper() {
            @Override
            public float[] transform(float[] point) {
                return BeamBendView.this.beam1Transform(point);
            }
        };
        this.beam2Transform = new PointMapper() {
            @Override
            public float[] transform(float[] point) {
                return BeamBendView.this.beam2Transform(point);
            }
        };
        this.phase = 0.0F;
        this.lastTime = 0.0F;
        this.updating = false;
        this.gauges = gauges;
        // The label list is split on "/", and indices 0 to 6 are read below, so it needs at least
        // seven parts. Index 0 titles both the scene and beam1, 1 is beam0, 2 is beam2, 3 is the
        // field, and 4 to 6 are the arrows.
        this.init("gBend", name, context, scale, (this.labels = labelList.split("/"))[0], new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F}, this.sampleFunction, placement, "gBend = %f", tables);
        this.beam0 = new Cuboid(this.beam0Key = name + ".beam0", context, scale, new int[]{2, 2, 2}, new float[]{this.beam0Width, this.beam0Height, this.beam0Depth}, origin, this.beam0Mapper, this.labels[1], new float[]{0.0F, 0.0F, 1.0F, 0.0F});
        // beam1 runs from the fixed end to the load point and beam2 covers the rest. With the
        // defaults, beam2's length is 200 − 200 = 0.
        this.beam1 = new Cuboid(this.beam1Key = name + ".beam1", context, scale, new int[]{3, 10, 20}, new float[]{this.sectionWidth, this.sectionHeight, this.loadDistance}, origin, this.beam1Mapper, this.labels[0], new float[]{0.0F, 0.0F, 0.5F, 0.0F});
        this.beam2 = new Cuboid(this.beam2Key = name + ".beam2", context, scale, new int[]{3, 5, 10}, new float[]{this.sectionWidth, this.sectionHeight, this.totalLength - this.loadDistance}, origin, this.beam2Mapper, this.labels[2], new float[]{0.0F, 0.0F, 0.5F, 0.0F});
        this.vector1 = new VectorModel(this.vector1Key = name + ".vector1", context, 2.0F, new float[]{0.075F, 0.48F, 20.0F, 1.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F}, this.vector1Mapper, this.labels[4], new float[]{0.0F, 0.0F, 1.0F, 0.0F}, tables);
        this.vector2 = new VectorModel(this.vector2Key = name + ".vector2", context, 2.0F, new float[]{0.075F, 0.48F, 20.0F, 1.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F}, this.vector2Mapper, this.labels[5], new float[]{0.0F, 0.0F, 1.0F, 0.0F}, tables);
        this.vector3 = new VectorModel(this.vector3Key = name + ".vector3", context, 2.0F, new float[]{0.075F, 0.48F, 20.0F, 1.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F}, this.vector3Mapper, this.labels[6], new float[]{0.0F, 0.0F, 1.0F, 0.0F}, tables);
        // The field is 98% of the section's width and height, so it sits just inside the faces;
        // updateField later rebuilds it using modelScale and the current section.
        float[] fieldSize = new float[]{this.sectionWidth * (0.98F * scale), 0.98F * scale * this.sectionHeight, 0.3F};
        int[] fieldDivisions = new int[]{15, 35};
        this.field = new PolyLineModel(this.fieldKey = name + ".field", context, fieldSize, fieldDivisions, origin, this.fieldMapper, this.labels[3], new float[]{0.0F, 0.0F, 1.0F, 0.0F});
        // Every slider row follows the same shape: formatValue turns a fraction into a value
        // through a format* method, setValue stores a value directly, and onChanged runs update()
        // so the drawing follows the new state.
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatWidth(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("width");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setWidth(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatHeight(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("height");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setHeight(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatWb(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("wb");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setSectionModulus(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatIy(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("Iy");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setInertia(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatForce(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("force");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setForce(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatLength(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("length");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setLength(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatDistance(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("distance");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setDistance(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatMoment(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("moment");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setMoment(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatSigmab(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("sigmab");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setBendingStress(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatGain(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("gain");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setGain(value);
            }
        });
        tables[0].addRow(new ParameterControl() {
            @Override
            public String formatValue(float value) {
                return BeamBendView.this.formatOmega(value);
            }

            @Override
            public String[] getLabels() {
                return MathUtils.parseTextTokens("omega");
            }

            @Override
            public void onChanged() {
                BeamBendView.this.update();
            }

            @Override
            public void setValue(float value) {
                BeamBendView.this.setOmega(value);
            }
        });
        // The four derived quantities get a button bar in gauges[2] and are disabled as input
        // rows, because their values are driven by width, height, force, length and distance.
        this.gauges[2] = tables[0].buildButtonBar(charts, new String[]{"moment", "sigmab", "wb", "Iy"});
        tables[0].disableRows(new String[]{"moment", "sigmab", "wb", "Iy"});
        charts[0].tabs = new ViewCycler(new String[]{"noBar", "buttons", "table"});
        // The plot must be created before the update() call below, because recalculate() calls
        // plot.disableLayout() and plot.markDirty().
        this.plot = charts[0].addPolygon("bend", new float[]{0.01F, 0.9F, 0.12F, 0.6F}, new int[]{20, 20}, new float[]{0.0F, 0.0F, 2.0F, 2.0F}, false, true, MathUtils.createPaint(Color.LTGRAY, 5), true);
        // The first recalculation sets fieldScale, arrowScale, the arrows and the displacements
        // from the starting state.
        this.update();
    }

    /**
     * beam0 always gets the same placement, with 180 in the fifth slot and zeros elsewhere,
     * independent of any load or size.
     */
    private float[] updateBeam0(float u, float v) {
        return new float[]{0.0F, 0.0F, 0.0F, 0.0F, 180.0F, 0.0F};
    }

    /**
     * ratio is the loaded fraction of the span; with length 200 and distance 150 it is 0.75. Half
     * the joint gap is taken from beam1's length so the gap is shared with beam2.
     */
    private float[] updateBeam1(float u, float v) {
        float ratio = this.loadDistance / this.totalLength;
        this.beam1.updateModel(new float[]{this.sectionWidth, this.sectionHeight, this.loadDistance - this.jointGap / 2.0F}, ratio, this.beam1Transform);
        return new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    }

    /**
     * beam2's length is whatever span remains past the load point, minus half the joint gap; its
     * ratio is fixed at 1.
     */
    private float[] updateBeam2(float u, float v) {
        this.beam2.updateModel(new float[]{this.sectionWidth, this.sectionHeight, this.totalLength - this.loadDistance - this.jointGap / 2.0F}, 1.0F, this.beam2Transform);
        // beam2 is moved to the end of beam1. jointGap/2 is subtracted from both lengths and
        // added here, so with jointGap 0 the parts meet exactly.
        return new float[]{0.0F, 0.0F, this.modelScale * (this.loadDistance + this.jointGap / 2.0F), 0.0F, 0.0F, 0.0F};
    }

    /**
     * The field depth follows the oscillating stress: loadFactor × bendingStress × 0.01. Its grid
     * has one division per 4 units of section, truncated, so 40 × 100 gives 10 × 25.
     */
    private float[] updateField(float u, float v) {
        float[] size = new float[]{0.98F * this.modelScale * this.sectionWidth, 0.98F * this.modelScale * this.sectionHeight, this.loadFactor * this.bendingStress * this.fieldScale};
        int[] divisions = new int[]{(int)(this.sectionWidth / 4.0F), (int)(this.sectionHeight / 4.0F)};
        this.field.reloadModel(size, divisions);
        // The field is placed at the load point, lowered by the deflection there and turned by the
        // slope angle.
        return new float[]{0.0F, -this.sectionDeflection, this.modelScale * this.loadDistance, this.beamAngleDeg, 0.0F, 0.0F};
    }

    /**
     * vector1 takes the value recalculate() set and stands at the displaced point it computed,
     * without the slope rotation that vectors 2 and 3 get.
     */
    private float[] updateVector1(float u, float v) {
        this.vector1.update(this.vector1Value);
        return new float[]{0.0F, this.vector1Displacement[1], this.vector1Displacement[2], 0.0F, 0.0F, 0.0F};
    }

    /**
     * Adding 90 to the slope angle keeps this arrow at a fixed right angle to the turned section;
     * vector3 does the same.
     */
    private float[] updateVector2(float u, float v) {
        this.vector2.update(this.vector2Value);
        return new float[]{0.0F, this.vector2Displacement[1], this.vector2Displacement[2], 90.0F + this.beamAngleDeg, 0.0F, 0.0F};
    }

    private float[] updateVector3(float u, float v) {
        this.vector3.update(this.vector3Value);
        return new float[]{0.0F, this.vector3Displacement[1], this.vector3Displacement[2], 90.0F + this.beamAngleDeg, 0.0F, 0.0F};
    }

    /**
     * This recalculates first and then stores the stress. recalculate() does not read
     * bendingStress, so the arrows and deflection are unaffected by the order, while updateField
     * reads the stored value later. Returns what layers[0].setValue gives back for "sigmab".
     */
    public float setBendingStress(float value) {
        this.recalculate();
        this.bendingStress = value;
        return this.layers[0].setValue("sigmab", this.bendingStress);
    }

    /**
     * The current moment is kept and the stress becomes moment / W. For example, moment 50,000
     * with W ≈ 66,667 gives 0.75.
     */
    public float setSectionModulus(float value) {
        float currentMoment = this.moment;
        this.sectionModulus = value;
        this.setBendingStress(currentMoment / this.sectionModulus);
        this.sectionModulus = value;
        return this.layers[0].setValue("wb", this.sectionModulus);
    }

    /**
     * Both derived section values follow from the new width. Width 60 with height 100 gives W =
     * 100,000 and I = 5,000,000. The second assignment restores the width after the nested setters
     * run.
     */
    public float setWidth(float value) {
        this.sectionWidth = value;
        this.setSectionModulus(this.sectionWidth * Scene.power(this.sectionHeight, 2.0F) / 6.0F);
        this.setInertia(this.sectionWidth * Scene.power(this.sectionHeight, 3.0F) / 12.0F);
        this.sectionWidth = value;
        return this.layers[0].setValue("width", this.sectionWidth);
    }

    /**
     * Cantilever deflection at position x under an end load: P/(6EI)·(3Lx² − x³). At x = L this
     * reduces to PL³/(3EI), and at x = 0 it is 0.
     */
    float deflectionAt(float load, float span, float inertia, float modulus, float position) {
        return load / (6.0F * modulus * inertia) * (3.0F * span * Scene.power(position, 2.0F) - Scene.power(position, 3.0F));
    }

    /**
     * This runs each frame. The phase grows by the default curve's first value × omegaRate ×
     * elapsed time; on the first frame, elapsed is measured from lastTime 0.
     */
    @Override
    public void update(float[] viewMatrix, float[] projectionMatrix, float[] light, HashMap<String, GlRenderer> renderers, float progress, float time, int[] programs) {
        float elapsed = time - this.lastTime;
        this.lastTime = time;
        // Oscillate the load factor between 0 and 1.
        this.phase += MathUtils.defaultCurve.getCurrent()[0] * this.omegaRate * elapsed;
        this.loadFactor = 0.5F * (Scene.sine(this.phase) + 1.0F);
        this.update();
    }

    @Override
    public boolean register(HashMap<String, Scene> scenes) {
        // Each part is registered under the key built in the constructor (name plus ".beam0" and
        // so on) alongside this scene. The method returns true unconditionally.
        scenes.put(this.sceneName, this);
        scenes.put(this.beam0Key, this.beam0);
        scenes.put(this.beam1Key, this.beam1);
        scenes.put(this.beam2Key, this.beam2);
        scenes.put(this.vector1Key, this.vector1);
        scenes.put(this.vector2Key, this.vector2);
        scenes.put(this.vector3Key, this.vector3);
        scenes.put(this.fieldKey, this.field);
        return true;
    }

    /**
     * origin[2] shifts a segment's local z to its position along the whole span, so beam2's points
     * are bent by their distance from the fixed end.
     */
    float[] displacementOf(float[] origin, float[] point) {
        float x = point[0];
        float y = point[1];
        float z = point[2];
        float position = origin[2] + z;
        // Both values are multiplied by gain; with gain 0 there is no deflection and no slope, and
        // every point returns unchanged.
        float deflection = this.gain * this.deflectionAt(this.loadFactor * this.force, this.modelScale * this.totalLength, this.momentOfInertia, this.elasticModulus, position);
        float slope = this.gain * this.slopeAt(this.loadFactor * this.force, this.modelScale * this.totalLength, this.momentOfInertia, this.elasticModulus, position);
        // The point is turned by the local slope angle about the beam axis, so sections stay
        // square to the bent axis. With slope 0, (x, y, z) maps to (x, y − deflection, z).
        float angle = Scene.arcTan(slope);
        return new float[]{x, -deflection + y * Scene.cosine(angle), z + y * Scene.sine(angle)};
    }

    /**
     * Slope of the same cantilever: P/(EI)·(Lx − x²/2), which is the derivative of deflectionAt.
     * At x = L it is PL²/(2EI).
     */
    float slopeAt(float load, float span, float inertia, float modulus, float position) {
        return load / (modulus * inertia) * (span * position - 0.5F * Scene.power(position, 2.0F));
    }

    /**
     * Every input setter reaches this method through setBendingStress, and the frame loop reaches
     * it through update(). It overwrites fieldScale and arrowScale each time, and all positions
     * are computed at model scale along the full span.
     */
    public void recalculate() {
        this.plot.disableLayout();
        this.elasticModulus = 210000.0F;
        this.fieldScale = 0.01F;
        this.arrowScale = 5.0E-5F;
        // The moment force × (L − a) is shared as a couple between two opposed loads set 2h/3
        // apart. Force 1000, L 200, a 150 and h 100 give 50,000 / 66.67 = 750.
        float edgeLoad = this.force * (this.totalLength - this.loadDistance) / 0.6666667F / this.sectionHeight;
        float oppositeEdgeLoad = -edgeLoad;
        // The two tests are exclusive: beam2 gets an all-zero tint when there is no overhang and a
        // half-strength tint when there is one.
        if (this.totalLength == this.loadDistance) {
            this.beam2.setTint(new float[]{0.0F, 0.0F, 0.0F, 0.0F});
        }

        if (this.totalLength != this.loadDistance) {
            this.beam2.setTint(new float[]{0.5F, 0.0F, 0.5F, 0.0F});
        }

        // Arrow values are the oscillating loads scaled by arrowScale. Force 1000 at full
        // load gives -0.05 for vector1.
        this.vector1Value = -this.loadFactor * this.force * this.arrowScale;
        // vector2 and vector3 carry equal and opposite edge loads, so they cancel as forces and
        // add as a moment.
        this.vector2Value = edgeLoad * this.loadFactor * this.arrowScale;
        this.vector3Value = oppositeEdgeLoad * this.loadFactor * this.arrowScale;
        // sectionSlope holds the gain-scaled slope at the load point. The degree value below takes
        // its arcTan and multiplies by 57.29578 (180/pi).
        this.sectionSlope = this.gain * this.slopeAt(this.loadFactor * this.force, this.modelScale * this.totalLength, this.momentOfInertia, this.elasticModulus, this.modelScale * this.loadDistance);
        this.sectionDeflection = this.gain * this.deflectionAt(this.loadFactor * this.force, this.modelScale * this.totalLength, this.momentOfInertia, this.elasticModulus, this.modelScale * this.loadDistance);
        this.beamAngleDeg = Scene.arcTan(this.sectionSlope) * 57.29578F;
        // vector1 sits on the top face (y = h/2) at the free end; vectors 2 and 3 sit at ±h/3 at
        // the load point, matching the 2h/3 lever arm used for edgeLoad.
        this.vector1Displacement = this.displacementOf(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, this.modelScale * this.sectionHeight / 2.0F, this.modelScale * this.totalLength});
        this.vector2Displacement = this.displacementOf(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, this.modelScale * 0.6666667F * this.sectionHeight / 2.0F, this.modelScale * this.loadDistance});
        this.vector3Displacement = this.displacementOf(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, this.modelScale * -0.6666667F * this.sectionHeight / 2.0F, this.modelScale * this.loadDistance});
        this.plot.markDirty();
    }

    /**
     * If a call arrives while recalculate() is already running, it returns at once, so nested
     * setter chains produce a single pass.
     */
    public void update() {
        if (!this.updating) {
            this.updating = true;
            this.recalculate();
            this.updating = false;
        }

    }

    /**
     * beam1 starts at the fixed end, so its local z is already its position along the span.
     */
    float[] beam1Transform(float[] point) {
        return this.displacementOf(new float[]{0.0F, 0.0F, 0.0F}, point);
    }

    /**
     * beam2 starts at the load point, so its local z is offset by the scaled load distance. This
     * matches the placement updateBeam2 returns when jointGap is 0.
     */
    float[] beam2Transform(float[] point) {
        return this.displacementOf(new float[]{0.0F, 0.0F, this.modelScale * this.loadDistance}, point);
    }

    /**
     * Every format* method follows this pattern: map the 0..1 fraction to a value, apply it
     * through the matching setter, fill the format string from resolveName with the setter's
     * result, then pass the text to startAction and return it.
     */
    public String formatDistance(float fraction) {
        String text = String.format(this.resolveName("distance"), this.setDistance(MathUtils.snapInterpolated(0.0F, fraction, this.maxLength, new float[]{0.0F, this.maxLength}, 0.05F)));
        this.startAction(text);
        return text;
    }

    public String formatForce(float fraction) {
        // Force is picked between 0 and 15000 through MathUtils.snapInterpolated with a 0.05 step
        // argument.
        String text = String.format(this.resolveName("force"), this.setForce(MathUtils.snapInterpolated(0.0F, fraction, 15000.0F, new float[]{0.0F, 15000.0F}, 0.05F)));
        this.startAction(text);
        return text;
    }

    public String formatGain(float fraction) {
        String text = String.format(this.resolveName("gain"), this.setGain(MathUtils.snapInterpolated(0.0F, fraction, 5.0E7F, new float[]{0.0F, 1.0E7F}, 0.05F)));
        this.startAction(text);
        return text;
    }

    public String formatHeight(float fraction) {
        // Height follows the minHeight..maxHeight bounds, while the Iy, wb, moment and sigmab rows
        // use fixed 0..1 or 0..1000 ranges.
        String text = String.format(this.resolveName("height"), this.setHeight(MathUtils.lerp(this.minHeight, fraction, this.maxHeight)));
        this.startAction(text);
        return text;
    }

    public String formatIy(float fraction) {
        String text = String.format(this.resolveName("Iy"), this.setInertia(MathUtils.lerp(0.0F, fraction, 1.0F)));
        this.startAction(text);
        return text;
    }

    public String formatLength(float fraction) {
        String text = String.format(this.resolveName("length"), this.setLength(MathUtils.lerp(this.minLength, fraction, this.maxLength)));
        this.startAction(text);
        return text;
    }

    public String formatMoment(float fraction) {
        String text = String.format(this.resolveName("moment"), this.setMoment(MathUtils.lerp(0.0F, fraction, 1000.0F)));
        this.startAction(text);
        return text;
    }

    public String formatOmega(float fraction) {
        String text = String.format(this.resolveName("omega"), this.setOmega(MathUtils.snapInterpolated(0.0F, fraction, 10.0F, new float[]{0.0F, 10.0F}, 0.05F)));
        this.startAction(text);
        return text;
    }

    public String formatSigmab(float fraction) {
        String text = String.format(this.resolveName("sigmab"), this.setBendingStress(MathUtils.lerp(0.0F, fraction, 1000.0F)));
        this.startAction(text);
        return text;
    }

    public String formatWb(float fraction) {
        String text = String.format(this.resolveName("wb"), this.setSectionModulus(MathUtils.lerp(0.0F, fraction, 1.0F)));
        this.startAction(text);
        return text;
    }

    public String formatWidth(float fraction) {
        String text = String.format(this.resolveName("width"), this.setWidth(MathUtils.lerp(this.minWidth, fraction, this.maxWidth)));
        this.startAction(text);
        return text;
    }

    /**
     * The distance setter and the length setter call each other to keep loadDistance ≤
     * totalLength. Distance 250 with length 200 lengthens the span to 250; the reverse branch in
     * setLength then finds nothing to fix, so the recursion stops.
     */
    public float setDistance(float value) {
        this.loadDistance = value;
        this.setMoment(this.force * (this.totalLength - this.loadDistance));
        if (this.totalLength < this.loadDistance) {
            this.setLength(this.loadDistance);
        }

        // The distance is written again after the nested setLength and setMoment calls, so the
        // field holds the requested value.
        this.loadDistance = value;
        return this.layers[0].setValue("distance", this.loadDistance);
    }

    /**
     * A new force immediately recomputes the moment with the current overhang; with distance equal
     * to length, the moment stays 0.
     */
    public float setForce(float value) {
        this.force = value;
        this.setMoment(this.force * (this.totalLength - this.loadDistance));
        this.force = value;
        return this.layers[0].setValue("force", this.force);
    }

    /**
     * Gain only scales deflection and slope; it takes effect through the onChanged → update()
     * path.
     */
    public float setGain(float value) {
        this.gain = value;
        return this.layers[0].setValue("gain", this.gain);
    }

    /**
     * Like setWidth, this recomputes W = b·h²/6 and I = b·h³/12 from the current width. Height 80
     * with width 40 gives W ≈ 42,667 and I ≈ 1,706,667.
     */
    public float setHeight(float value) {
        this.sectionHeight = value;
        this.setSectionModulus(this.sectionWidth * Scene.power(this.sectionHeight, 2.0F) / 6.0F);
        this.setInertia(this.sectionWidth * Scene.power(this.sectionHeight, 3.0F) / 12.0F);
        this.sectionHeight = value;
        return this.layers[0].setValue("height", this.sectionHeight);
    }

    public float setInertia(float value) {
        this.momentOfInertia = value;
        return this.layers[0].setValue("Iy", this.momentOfInertia);
    }

    /**
     * Shortening the span below the load distance first moves the load to the new end. Length 150
     * with distance 200 sets distance 150, which makes the moment 0.
     */
    public float setLength(float value) {
        this.totalLength = value;
        if (this.loadDistance > this.totalLength) {
            this.setDistance(this.totalLength);
        }

        this.setMoment(this.force * (this.totalLength - this.loadDistance));
        this.totalLength = value;
        return this.layers[0].setValue("length", this.totalLength);
    }

    /**
     * The stress is derived from the new moment, and the table receives the moment divided by
     * 1000; a moment of 50,000 is shown as 50.
     */
    public float setMoment(float value) {
        this.moment = value;
        this.setBendingStress(this.moment / this.sectionModulus);
        this.moment = value;
        return this.layers[0].setValue("moment", this.moment / 1000.0F);
    }

    /**
     * omegaRate only changes how fast phase advances in update(...), so it changes the oscillation
     * speed without changing its 0..1 range.
     */
    public float setOmega(float value) {
        this.omegaRate = value;
        return this.layers[0].setValue("omega", this.omegaRate);
    }
}
