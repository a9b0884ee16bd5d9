/*
 * Builds and draws one renderable model. Every static shape builder and buildGear follow the same
 * three-pass protocol chosen by mode: pass 0 (MODE_COUNT) adds the number of draw-table rows the
 * shape needs, MODE_MEASURE writes those rows through buildDrawTable and adds their vertex total,
 * and any other mode appends the actual vertices. init loads the shader, texture and colour keys
 * through loadConfig and installs the sampling functions. Each update then advances the fade level
 * in placement, samples sampleFunction and hands the result to renderKind, which draws every row
 * of mesh.primitives with the textured or coloured path.
 */
package app.jalvalio;

import android.content.Context;
import android.opengl.GLES20;

import app.chart.BoundingBox;
import app.chart.ColorPalette;
import app.chart.LabelTable;
import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.chart.ShaderHelper;
import app.chart.ValueTable;
import app.chart.VectorMath;
import app.geometry.callbacks.ParameterControl;

import java.util.HashMap;

/**
 * Represents a single 3D model to be rendered in the scene.
 * Handles animation, mesh generation, and rendering.
 */
public class Scene {
    // Primitive draw mode codes
    public static int LINE_STRIP = 3;
    public static float PI = (float) Math.PI;

    /** Modeling modes determining the step of operation on the model. */
    public static int MODE_COUNT;
    /**
     * MODE_COUNT keeps Java's default of 0, so the passes are 0, 1 and 2. The builders test only
     * for 0 and 1, so any other mode value writes vertices.
     */
    public static int MODE_MEASURE = 1;
    public static int MODE_DRAW = 2;
    /**
     * PASS_COUNT equals the number of mode values, 0 through 2.
     */
    public static int PASS_COUNT = 3;

    // Texture coordinate modes
    public static int UV_LINEAR;
    /**
     * UV_LINEAR keeps the default 0. A builder picks its texture-coordinate formula by comparing
     * uvMode with these two values.
     */
    public static int UV_SPHERICAL = 1;

    /**
     * These codes equal the GLES20 primitive modes, and LINE_STRIP's 3 equals GL_LINE_STRIP. A
     * draw-table mode can therefore go straight to glDrawArrays, as the render methods do with
     * slot 3 of each primitive row.
     */
    public static int TRIANGLE_FAN = 6;
    public static int TRIANGLE_STRIP = 5;
    public static int TRIANGLES = 4;

    public String sceneName;       // This scene name used for referencing in motion definitions
    public int vertexCount;
    public BoundingBox boundingBox;
    public Context appContext;
    public SampleFunction sampleFunction;  // Sampling function to apply to time
    public float modelScale;
    public int[] textureIds;       // OpenGL texture ids
    /**
     * Indexed by slot 2 of each primitive row in renderColored, in the same way textureIds is
     * indexed in renderTextured.
     */
    public float[][] colorSet;
    public float[] origin;
    public int[] drawInfo;         // Shader entry looked up from the config
    public int kind;               // Render kind taken from drawInfo[2]
    public HashMap<Integer, ParameterControl> controls;
    public HashMap<String, Object> markers;                    // Named markers
    public HashMap<String, SampleFunction> functions;           // Sampling functions for animation
    public MeshRenderer mesh;      // Mesh drawn by this scene
    public ValueTable[] layers;
    /**
     * Slot 0 is the current level, which is also used as alpha. Slots 1 and 2 are the lower and
     * upper stops, and slot 3 is the change added on each update. The default starts at level 0,
     * so the scene stays hidden until it is raised. init replaces this array with the caller's
     * array.
     */
    public float[] placement = new float[]{0.0f, 0.0f, 1.0f, 0.0f};
    /**
     * Passed to glLineWidth once per renderColored call, before any rows are drawn.
     */
    public int lineWidth = 5;
    /**
     * Multiplied element by element with the sample in the F0 and standStill functions, which read
     * the field at call time. setFunction replaces the whole array.
     */
    public float[] weights = {1f, 1f, 1f, 1f, 1f, 1f};
    /**
     * sensorDelta reads only slots 0 and 2.
     */
    public float[] angles = {0.0f, 0.0f, 0.0f};
    public float[] offsets = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    public int passIndex;
    /**
     * Smoothed state for sensorDelta. It starts at zero and persists across calls on this
     * instance.
     */
    float pitch = 0.0F;
    float roll = 0.0F;

    /**
     * These wrappers narrow the double results of java.lang.Math to float, so the geometry code
     * can stay in float arithmetic.
     */
    public static float power(float base, float p) {
        return (float) Math.pow(base, p);
    }

    public static float arcTan(float value) {
        return (float) Math.atan(value);
    }

    public static float cosine(float base) {
        return (float) Math.cos(base);
    }

    public static float sine(float base) {
        return (float) Math.sin(base);
    }

    public static float tangent(float tA) {
        return (float) Math.tan(tA);
    }

    /**
     * Uses the same argument order as update's clampFloat calls: lower bound, value, upper bound.
     */
    static float clampUnit(float value) {
        return MathUtils.clampFloat(0.0F, value, 1.0F);
    }

    static float wrapUnit(float value) {
        return MathUtils.triangleWave(value);
    }

    /**
     * This is stateful: each call decays pitch and roll by 1% and then moves them toward the x and
     * z angles by a twentieth of their size, so the result depends on how often it is called. Only slots 3 and 5
     * are non-zero.
     */
    private float[] sensorDelta(double i, float i2) {
        float tX = angles[0];
        float tZ = angles[2];
        pitch *= 0.99F;
        roll *= 0.99F;
        // The step size is always |target|/20, and the comparison alone picks its sign. Example:
        // angles[0] = 0.4 and pitch 0 give 0.02 after one call, then 0.99·0.02 + 0.02 = 0.0398.
        // Near the target the two separate ifs can cancel: pitch 0.41 drops to 0.39, then rises
        // back to 0.41.
        if (tX < pitch) pitch -= Math.abs(tX) / 20.0F;
        if (tX > pitch) pitch += Math.abs(tX) / 20.0F;
        if (tZ < roll) roll -= Math.abs(tZ) / 20.0F;
        if (tZ > roll) roll += Math.abs(tZ) / 20.0F;
        // update passes its dur as i2, so swing scales both outputs by the sine of
        // MathUtils.TWO_PI times dur.
        float swing = sine(MathUtils.TWO_PI * i2);
        // Angles are converted from radians to degrees
        return new float[]{
                0,
                0,
                0,
                roll * 57.295776F * swing,
                0,
                pitch * 57.295776F * swing,
        };
    }

    /**
     * Fills the draw table with one entry per shape: start vertex, vertex count,
     * texture and draw mode. Returns the total vertex count added.
     */
    public static int buildDrawTable(int[][] draw, int[] counters, int[] sizes, int[] textures, int[] drawModes) {
        int total = 0;
        for (int i = 0; i < sizes.length; i++) {
            // counters[0] is the next free row and is shared across all builder calls, so rows
            // chain. Example: sizes {10} and then {4} give rows starting at 0 and at 10.
            if (counters[0] == 0) {
                draw[counters[0]][0] = 0;
            }
            if (counters[0] > 0) {
                draw[counters[0]][0] = draw[counters[0] - 1][0] + draw[counters[0] - 1][1];
            }
            // If textures is shorter than sizes, its last entry repeats. An empty textures array
            // gives index -1 and throws ArrayIndexOutOfBoundsException. drawModes has no such
            // fallback and must be at least as long as sizes.
            int textureIndex = textures.length <= i ? textures.length - 1 : i;
            draw[counters[0]][1] = sizes[i];
            draw[counters[0]][2] = textures[textureIndex];
            draw[counters[0]][3] = drawModes[i];
            total += sizes[i];
            counters[0]++;
        }
        return total;
    }

    /**
     * Builds a fan from the origin out to a ring of radius |radius·scale| at height depth·scale. A
     * depth of 0 gives a flat disc. Each rim normal comes from planeNormal over the apex point,
     * the origin and that rim point. The centre vertex instead uses a fixed normal along
     * -normalSign on y.
     */
    public static int drawCircle(int mode, int[] vertexCount, int[][] draw, int[] counters, int facesRequested,
            float[] vertices, float[] normals, int turns, int normalSign, int uvMode, int[] textures, float scale,
            float depth, float radius) {
        // The reservation is one centre vertex plus facesRequested + 1 rim vertices, because the
        // loop bound is inclusive. For example, 8 faces reserve 10 vertices.
        int[] colCount = new int[]{facesRequested + 2};
        int[] drawModes = new int[]{TRIANGLE_FAN};
        // The count pass adds one for the single draw row this shape uses, whatever its size.
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        float rimHeight = depth * scale;
        float rimRadius = Math.abs(radius * scale);
        // The apex sits rimRadius above the rim's absolute height. It only serves as the first
        // point given to planeNormal.
        float apexHeight = Math.abs(rimHeight) + rimRadius;
        float[] capNormal = new float[]{0.0F, -normalSign, 0.0F, 1.0F};
        float[] center = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        float[] base = new float[]{0.0F, rimHeight, 0.0F, 1.0F};
        float[] top = new float[]{0.0F, apexHeight, 0.0F, 1.0F};
        // turns multiplies the angle step. With facesRequested 8 and turns 2, the last rim point
        // lies at 4π, so the ring is traced twice.
        float slice = PI * 2.0F / facesRequested;
        // The spherical mode puts the centre at texture coordinate (0.5, 0.5), and the rim maps
        // sin and cos into [0, 1] around it. At angle 0 a rim point gets (0.5, 1). The linear mode
        // puts the centre at (0, 1).
        if (uvMode == UV_SPHERICAL) MathUtils.appendVertex(vertices, vertexCount, center, capNormal, normals, .5f, .5f);
        if (uvMode == UV_LINEAR) MathUtils.appendVertex(vertices, vertexCount, center, capNormal, normals, .0f, 1f);
        float uvz = 0, uFactor = 0;
        // When turns is a whole number, the last iteration repeats the first rim position, which
        // closes the fan.
        for (int i = 0; i <= facesRequested; i++) {
            float degree = i * turns * slice;
            float sin = sine(degree);
            float cos = cosine(degree);
            base[0] = rimRadius * sin;
            base[2] = rimRadius * cos;
            float[] normal = VectorMath.planeNormal(top, center, base, normalSign);
            if (uvMode == UV_SPHERICAL) {
                uvz = clampUnit((sin + 1.0F) * 0.5F);
                uFactor = clampUnit((cos + 1.0F) * 0.5F);
            }
            if (uvMode == UV_LINEAR) {
                // The linear u follows the angle as a fraction of a full turn, passed through
                // wrapUnit. The second coordinate is always clampUnit(0).
                uvz = wrapUnit(degree / 2.0F / PI);
                uFactor = clampUnit(0.0F);
            }
            MathUtils.appendVertex(vertices, vertexCount, base, normal, normals, uvz, uFactor);
        }
        return 1;
    }

    /**
     * Builds the side wall of a frustum as one triangle strip. The wall runs from radius
     * bottomRadius·scale at y = 0 up to radius topRadius·scale at y = depth·scale, with two
     * vertices per angular step.
     */
    public static int drawCylinder(int mode, int[] vertexCount, int[][] draw, int[] counters, int facesRequested,
            float[] vertices, float[] normals, int turns, int normalSign, int uvMode, int[] textures, float scale,
            float depth, float bottomRadius, float topRadius) {
        // For example, 8 faces give 9 steps of two vertices, which is 18 vertices.
        int[] colCount = new int[]{facesRequested * 2 + 2};
        int[] drawModes = new int[]{TRIANGLE_STRIP};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        float bottomR = bottomRadius * scale;
        float topR = topRadius * scale;
        float length = depth * scale;
        float[] bottom = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        float[] top = new float[]{0.0F, length, 0.0F, 1.0F};
        // The mid-height centre is the first point handed to planeNormal. With zero length, the
        // top and bottom rings lie in one plane, so the centre is lifted to y = 10 to keep it off
        // that plane.
        float[] center = new float[]{0.0F, 0.5F * length, 0.0F, 1.0F};
        if (length == 0.0F) {
            center[1] = 10.0F;
        }
        float angleStep = MathUtils.TWO_PI / facesRequested;
        float uvz = 0;
        for (int i = 0; i <= facesRequested; i++) {
            float angle = turns * i * angleStep;
            float sin = sine(angle);
            float cos = cosine(angle);
            bottom[0] = bottomR * sin;
            bottom[1] = 0.0F;
            bottom[2] = bottomR * cos;
            top[0] = sin * topR;
            top[1] = length;
            top[2] = cos * topR;
            float[] normal = VectorMath.planeNormal(center, bottom, top, normalSign);
            if (uvMode == UV_SPHERICAL) {
                // In the spherical mode u is clamped, so with turns 2 it reaches 1 halfway round
                // and stays there. The linear mode passes the same fraction through wrapUnit
                // instead.
                uvz = clampUnit(angle / (PI * 2.0F));
            }
            if (uvMode == UV_LINEAR) {
                uvz = wrapUnit(angle / (PI * 2.0F));
            }
            // Each step writes the top vertex first, then the bottom, which gives the strip's
            // alternating order. v is 0 on the top edge and 1 on the bottom.
            MathUtils.appendVertex(vertices, vertexCount, top, normal, normals, uvz, .0f);
            MathUtils.appendVertex(vertices, vertexCount, bottom, normal, normals, uvz, 1);
        }
        return 1;
    }

    /**
     * Reserves one 4-vertex strip. Unlike drawCircle, the draw pass here returns 0 rather than 1.
     */
    public static int drawRackStartWall(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices,
            float[] normals, int[] textures, float scale, GearGeometry gear, float[][][] rack,
            BoundingBox cropBox) {
        int[] colCount = new int[]{4};
        int[] drawModes = new int[]{TRIANGLE_STRIP};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        // Uses indices 1 and 2 of the rack curves with a zero x offset, the same position the
        // per-tooth builders use for toothIndex 0.
        MathUtils.appendStripRange(vertices, vertexCount, 1, 2, rack[0], rack[1], rack[2], new float[]{0f, 0f, 0f}, cropBox, MathUtils.pairTwoOne);
        return 0;
    }

    public static int drawRackBackFace(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices,
            float[] normals, int[] textures, float scale, GearGeometry gear, float[][][] rack,
            BoundingBox cropBox, int toothIndex) {
        int[] colCount = new int[]{10};
        int[] drawModes = new int[]{TRIANGLE_FAN};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        // This walks rack[1] from index 9 down to 0, the reverse of drawRackFrontFace's order over
        // rack[0], which reverses the fan's winding. The ten vertices match the 10 reserved.
        for (int i = 9; i > -1; i--)
            MathUtils.appendVertexFromCurve(vertices, vertexCount, rack[1][i], normals, new float[]{toothIndex * scale * gear.circularPitch, 0f, 0f}, cropBox, MathUtils.pairZeroOne);
        return 0;
    }

    /**
     * Builds a line strip through points in their given order. Every point gets the normal +z and
     * texture coordinates (0, 0). The reserved count equals points.length, so an empty array gives
     * a zero-length row.
     */
    public static int drawPoints(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices,
            float[] normals, int[] textures, float[][] points) {
        int[] colCount = new int[]{points.length};
        int[] drawModes = new int[]{LINE_STRIP};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        float[] normal = new float[]{0.0F, 0.0F, 1.0F};
        for (int i = 0; i < points.length; i++) {
            MathUtils.appendVertex(vertices, vertexCount, points[i], normal, normals, 0.0F, 0.0F);
        }
        return 1;
    }

    public static int drawRackEndWall(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices,
            float[] normals, int[] textures, float scale, GearGeometry gear, float[][][] rack,
            BoundingBox cropBox) {
        int[] colCount = new int[]{4};
        int[] drawModes = new int[]{TRIANGLE_STRIP};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        // The x offset places this wall at the last tooth. For example, circularPitch 2, scale 1
        // and toothCount 5 give x = 8.
        MathUtils.appendStripRange(vertices, vertexCount, 7, 8, rack[0], rack[1], rack[2], new float[]{gear.circularPitch * scale * (gear.toothCount - 1), 0f, 0f}, cropBox, MathUtils.pairTwoOne);
        return 0;
    }

    public static int drawRackBaseStrip(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices,
            float[] normals, int[] textures, float scale, GearGeometry gear, float[][][] rack,
            BoundingBox cropBox, int toothIndex) {
        int[] colCount = new int[]{4};
        int[] drawModes = new int[]{TRIANGLE_STRIP};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        // The loop body runs exactly once, with i = 10, so only indices 10 and 11 are passed.
        for (int i = 10; i < 10 + 1; i++)
            MathUtils.appendStripRange(vertices, vertexCount, i, i + 1, rack[0], rack[1], rack[2], new float[]{toothIndex * scale * gear.circularPitch, 0f, 0f}, cropBox, MathUtils.pairZeroTwo);
        return 0;
    }

    public static int drawRackFrontFace(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices,
            float[] normals, int[] textures, float scale, GearGeometry gear, float[][][] rack,
            BoundingBox cropBox, int toothIndex) {
        int[] colCount = new int[]{10};
        int[] drawModes = new int[]{TRIANGLE_FAN};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        // Walks rack[0] forward from index 0 to 9, ten vertices that match the 10 reserved.
        for (int i = 0; i < 10; i++)
            MathUtils.appendVertexFromCurve(vertices, vertexCount, rack[0][i], normals, new float[]{toothIndex * scale * gear.circularPitch, 0f, 0f}, cropBox, MathUtils.pairZeroOne);
        return 0;
    }

    public static int drawRackToothSurface(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices,
            float[] normals, int[] textures, float scale, GearGeometry gear, float[][][] rack,
            BoundingBox cropBox, int toothIndex) {
        // The draw loop makes five strip-range calls, for i = 2 to 6. 20 / 5 = 4 vertices each,
        // the same as the 4 reserved for a single-call wall.
        int[] colCount = new int[]{20};
        int[] drawModes = new int[]{TRIANGLE_STRIP};
        if (mode == MODE_COUNT) {
            vertexCount[0]++;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(draw, counters, colCount, textures, drawModes);
            return 1;
        }
        // The x offset is toothIndex·scale·circularPitch. For example, tooth 3, pitch 2 and scale
        // 0.5 give 1.5 multiplied by 2, which is x = 3.
        for (int i = 2; i < 7; i++)
            MathUtils.appendStripRange(vertices, vertexCount, i, i + 1, rack[0], rack[1], rack[2], new float[]{toothIndex * scale * gear.circularPitch, 0f, 0f}, cropBox, MathUtils.pairTwoOne);
        return 0;
    }

    /**
     * Makes calls on gearGeometry for each tooth: twelve end-surface calls, plus six tooth-surface
     * calls per helix segment, and finally one top-land call. mode is passed through unchanged, so
     * the same three-pass protocol applies. textures needs at least five entries: slot 0 for end
     * surfaces, 1 for tooth sides, 2 for sides, 3 for helical surfaces and 4 for the top land.
     * Each id is wrapped in a one-element array.
     */
    public int buildGear(int mode, int[] vertexCount, int[][] draw, int[] counters, float[] vertices, float[] normals,
            int winding, int normalSign, int uvMode, int[] textures, float scale, GearGeometry gearGeometry) {

        /** Linear module conversion factor (module value in model) */
        float moduleValue = 2 * gearGeometry.faceWidth / gearGeometry.pitchDiameter;

        /** Slope step per tooth segment */
        float zStep = -gearGeometry.faceWidth / (gearGeometry.helixSegmentCount - 1);

        /** Helix angle change per tooth */
        float sweepStep = gearGeometry.helixAngle * moduleValue / (gearGeometry.helixSegmentCount - 1);
        /** Face rotation offset */
        float toothAngle = PI * 2 / gearGeometry.toothCount;

        // Worked values: faceWidth 2 and pitchDiameter 40 give moduleValue 0.1. helixSegmentCount 5 gives
        // zStep -0.5, so zStart steps from 0 down to -2 = -faceWidth at the last segment's end.
        // toothCount 4 gives toothAngle π/2, one copy per quarter turn. helixSegmentCount must exceed 1,
        // since at 1 the float divisions give non-finite values and no teeth are built.
        for (int i = 0; i < gearGeometry.toothCount; i++) {
            float u = i * toothAngle;

            // There are four groups of end surfaces. Signs 1 and -1 each appear at offset 0 with
            // angle u, and at offset -faceWidth with angle u + helixAngle * moduleValue, which is
            // where the tooth sweep ends.
            gearGeometry.buildHubSurface(mode, vertexCount, draw, counters, vertices, normals, winding, -normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, 1f, 0f, u);
            // Compared with the sign 1, offset 0 group, the far-face groups flip both winding and
            // normalSign, and the sign -1 groups flip winding only. Within every group the radial
            // surface takes the opposite winding to the hub and bottom surfaces.
            gearGeometry.buildRadialSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, -normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, 1f, 0f, u);
            gearGeometry.buildBottomSurface(mode, vertexCount, draw, counters, vertices, normals, winding, -normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, 1f, 0f, u);

            gearGeometry.buildHubSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, 1f, -gearGeometry.faceWidth, gearGeometry.helixAngle * moduleValue + u);
            gearGeometry.buildRadialSurface(mode, vertexCount, draw, counters, vertices, normals, winding, normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, 1f, -gearGeometry.faceWidth, gearGeometry.helixAngle * moduleValue + u);
            gearGeometry.buildBottomSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, 1f, -gearGeometry.faceWidth, gearGeometry.helixAngle * moduleValue + u);

            gearGeometry.buildHubSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, -normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, -1f, 0f, u);
            gearGeometry.buildRadialSurface(mode, vertexCount, draw, counters, vertices, normals, winding, -normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, -1f, 0f, u);
            gearGeometry.buildBottomSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, -normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, -1f, 0f, u);

            gearGeometry.buildHubSurface(mode, vertexCount, draw, counters, vertices, normals, winding, normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, -1f, -gearGeometry.faceWidth, gearGeometry.helixAngle * moduleValue + u);
            gearGeometry.buildRadialSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, -1f, -gearGeometry.faceWidth, gearGeometry.helixAngle * moduleValue + u);
            gearGeometry.buildBottomSurface(mode, vertexCount, draw, counters, vertices, normals, winding, normalSign, uvMode, new int[]{textures[0]}, scale, gearGeometry, -1f, -gearGeometry.faceWidth, gearGeometry.helixAngle * moduleValue + u);

            // Teeth
            for (int j = 0; j < gearGeometry.helixSegmentCount - 1; j++) {
                float zStart = j * zStep;
                float zEnd = zStart + zStep;
                // Helical line offset
                float sweep = u + j * sweepStep;
                float sweep2 = sweep + sweepStep;

                // Shifts the helical surfaces half a tooth either way. For example, toothCount 4
                // gives ±π/4.
                float halfToothAngle = toothAngle / 2;
                // Positive side
                gearGeometry.buildToothSideSurface(mode, vertexCount, draw, counters, vertices, normals, winding, -normalSign, uvMode, new int[]{textures[1]}, scale, gearGeometry, 1f, zStart, zEnd, sweep, sweep2);
                gearGeometry.buildSideSurface(mode, vertexCount, draw, counters, vertices, normals, winding, normalSign, uvMode, new int[]{textures[2]}, scale, gearGeometry, 1f, zStart, zEnd, sweep, sweep2);
                gearGeometry.buildHelicalSurface(mode, vertexCount, draw, counters, vertices, normals, winding, normalSign, uvMode, new int[]{textures[3]}, scale, gearGeometry, 1f, zStart, zEnd, sweep + halfToothAngle, sweep2 + halfToothAngle);

                // Negative side
                gearGeometry.buildToothSideSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, -normalSign, uvMode, new int[]{textures[1]}, scale, gearGeometry, -1f, zStart, zEnd, sweep, sweep2);
                gearGeometry.buildSideSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, -normalSign, uvMode, new int[]{textures[2]}, scale, gearGeometry, -1f, zStart, zEnd, sweep, sweep2);
                gearGeometry.buildHelicalSurface(mode, vertexCount, draw, counters, vertices, normals, -winding, normalSign, uvMode, new int[]{textures[3]}, scale, gearGeometry, -1f, zStart, zEnd, sweep - halfToothAngle, sweep2 - halfToothAngle);
            }

        }
        // Top land
        gearGeometry.buildFaceSurface(mode, vertexCount, draw, counters, vertices, normals, winding, normalSign, uvMode, new int[]{textures[4]}, scale, -gearGeometry.faceWidth, gearGeometry.topLand, 0f, gearGeometry.helixAngle);
        return 1;
    }

    /**
     * Builds one octant of a sphere as triangles. It then copies that block with mirrorRows and
     * scaleOffsetComponents, stage by stage, depending on shapeMode. Eight rows of stacks vertices
     * are reserved whatever shapeMode is, and the count pass adds 8 for those eight rows.
     */
    public int drawExpandingGeoid(
            int mode, int[] vertexCount,
            int[][] drawInfo, int[] timing,
            float[] vertices, float[] normals, int[] colors, float scale,
            int slices, int shapeMode
    ) {
        // Number of segments
        if (slices < 2) {
            slices = 2;
        }
        // Values of slices below 2 become 2, so there is at least one segment.
        int segments = slices - 1;
        // The two triangle loops below write segments(segments+1)/2 plus segments(segments-1)/2
        // triangles, which is segments² triangles. For example, slices 3 give segments 2, then 3 +
        // 1 = 4 triangles, which is 12 vertices.
        int stacks = MathUtils.squareOf(segments) * 3;
        int[] sizes = new int[]{stacks, stacks, stacks, stacks, stacks, stacks, stacks, stacks};
        int[] vCount = new int[]{TRIANGLES, TRIANGLES, TRIANGLES, TRIANGLES, TRIANGLES, TRIANGLES, TRIANGLES, TRIANGLES};
        if (mode == MODE_COUNT) {
            vertexCount[0] += 8;
            return 1;
        }
        if (mode == MODE_MEASURE) {
            vertexCount[0] += buildDrawTable(drawInfo, timing, sizes, colors, vCount);
            return 1;
        }

        float[][][] vertex = new float[slices][][];
        float[][][] texture = new float[slices][][];
        // theta steps across a quarter turn, 1.5707964 radians, over segments steps. Row i holds i
        // + 1 points, with phi spread over the same quarter turn. Row 0 uses a phi step of 0,
        // which avoids dividing by zero.
        float thetaIncrement = 1.5707964F / segments;
        float phiIncrement;
        float theta, phi;
        for (int i = 0; i < slices; i++) {
            vertex[i] = new float[i + 1][];
            texture[i] = new float[i + 1][];
            phiIncrement = i == 0 ? 0 : 1.5707964F / i;
            for (int j = 0; j < i + 1; j++) {
                theta = i * thetaIncrement;
                phi = j * phiIncrement;
                vertex[i][j] = MathUtils.vectorizeSphericalConstructor(theta, phi);

                // u is phi over TWO_PI and v is theta over PI. v is negated when the vertex is
                // appended.
                texture[i][j] = new float[]{phi / MathUtils.TWO_PI, theta / MathUtils.PI};
            }
        }

        // Each pass writes the triangle (i, j), (i+1, j), (i+1, j+1). The position is the point
        // scaled by scale, and the normal is the unscaled point itself.
        for (int i = 0; i < segments; i++) {
            for (int j = 0; j < i + 1; j++) {
                MathUtils.appendVertex(vertices, vertexCount, MathUtils.scaleVector(scale, vertex[i][j]), vertex[i][j], normals, texture[i][j][0], -texture[i][j][1]);
                MathUtils.appendVertex(vertices, vertexCount, MathUtils.scaleVector(scale, vertex[i + 1][j]), vertex[i + 1][j], normals, texture[i + 1][j][0], -texture[i + 1][j][1]);
                MathUtils.appendVertex(vertices, vertexCount, MathUtils.scaleVector(scale, vertex[i + 1][j + 1]), vertex[i + 1][j + 1], normals, texture[i + 1][j + 1][0], -texture[i + 1][j + 1][1]);
            }
        }
        // Triangle faces between major diagonal and outer diameter
        for (int i = 1; i < segments; i++) {
            for (int j = 0; j < i; j++) {
                MathUtils.appendVertex(vertices, vertexCount, MathUtils.scaleVector(scale, vertex[i][j + 1]), vertex[i][j + 1], normals, texture[i][j + 1][0], -texture[i][j + 1][1]);
                MathUtils.appendVertex(vertices, vertexCount, MathUtils.scaleVector(scale, vertex[i][j]), vertex[i][j], normals, texture[i][j][0], -texture[i][j][1]);
                MathUtils.appendVertex(vertices, vertexCount, MathUtils.scaleVector(scale, vertex[i + 1][j + 1]), vertex[i + 1][j + 1], normals, texture[i + 1][j + 1][0], -texture[i + 1][j + 1][1]);
            }
        }
        // Each stage passes a vertex count of 1, then 2, then 4 times the per-row size, with the
        // axis argument 2, then 0, then 1. shapeMode 1, 2 and 4 stop after zero, one and two
        // stages, and any other value runs all three.
        if (shapeMode == 1) return 0;
        MathUtils.mirrorRows(vertices, sizes[1] * 1, 2);
        MathUtils.scaleOffsetComponents(vertices, sizes[1] * 1, .5f, -1, 6);
        if (shapeMode == 2) return 0;
        MathUtils.mirrorRows(vertices, sizes[2] * 2, 0);
        MathUtils.scaleOffsetComponents(vertices, sizes[2] * 2, 1, -1, 6);
        if (shapeMode == 4) return 0;
        MathUtils.mirrorRows(vertices, sizes[3] * 4, 1);
        MathUtils.scaleOffsetComponents(vertices, sizes[3] * 4, 0, -1, 7);
        return 0;
    }

    public String resolveName(String name) {
        return LabelTable.lookup(name);
    }

    /**
     * Copies the first three values into the existing array and returns that same array, so a
     * holder of the result sees later changes. Input shorter than three elements throws.
     */
    public float[] setAngles(float[] angles) {
        for (int i = 0; i < 3; i++) this.angles[i] = angles[i];
        return this.angles;
    }

    public void setOffsets(float[] offsets) {
        for (int i = 0; i < 5; i++) this.offsets[i] = offsets[i];
    }

    /**
     * Overwrites all four placement slots: level, lower stop, upper stop and rate.
     */
    public void setTint(float[] tint) {
        for (int i = 0; i < 4; i++) this.placement[i] = tint[i];
    }

    public void loadConfig(String cfg) {
        // Field 0 selects the shader entry, and field 1 keys both the texture ids and the colour
        // set. For example, "flat:wood" gives shader key "flat" and texture and colour key "wood".
        // Input with no ':' leaves no field 1, and that lookup throws.
        String[] fields = MathUtils.stripSpaces(cfg).split(":");
        drawInfo = ShaderHelper.shaders.get(fields[0]);
        textureIds = TextureManager.getTextureIds(fields[1]);
        colorSet = ColorPalette.getColorSet(fields[1]);

        // The shader entry needs at least three elements, because kind is read from index 2.
        kind = drawInfo[2];
    }

    /**
     * The three kind checks are independent, so a kind matching none draws nothing.
     * programs supplies the program per kind and needs three entries.
     */
    public void renderKind(float[] proj, float[] view, float[] mvp, HashMap<String, GlRenderer> glRenderers, float sec, float dur, float[] m, int[] programs) {
        if (kind == MathUtils.SHADER_TEXTURED) {
            renderTextured(proj, view, mvp, glRenderers, sec, dur, m, textureIds, programs[0]);
        }
        if (kind == MathUtils.SHADER_COLORED) {
            renderColored(proj, view, mvp, glRenderers, sec, dur, m, colorSet, programs[1]);
        }
        // Lines and plain colour share renderColored and differ only in the program, programs[2]
        // here.
        if (kind == MathUtils.SHADER_LINES) {
            renderColored(proj, view, mvp, glRenderers, sec, dur, m, colorSet, programs[2]);
        }
    }

    /**
     * sec and dur are not used here. Each primitive row uses the buildDrawTable layout of start,
     * count, texture slot and GL mode. Slot 2 is an index into texId, so the textures arrays given
     * to the builders hold positions in textureIds.
     */
    public void renderTextured(float[] proj, float[] view, float[] mvp, HashMap<String, GlRenderer> glRenderers, float sec, float dur, float[] m, int[] texId, int program) {

        // Connect vertexBuffer to attribute shader attributes
        if (!mesh.draw(proj, view, mvp, glRenderers, m, program)) return;

        int uAlpha = GLES20.glGetUniformLocation(program, "u_Alpha");
        float alpha = MathUtils.clampFloat(0, placement[0], 1);
        GLES20.glUniform1f(uAlpha, alpha);

        // Draw the vertexBuffer
        for (int i = 0; i < mesh.primitives.length; i++) {
            // The texture is bound per row, so each row can use a different texture from the set.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId[mesh.primitives[i][2]]);
            GLES20.glDrawArrays(mesh.primitives[i][3], mesh.primitives[i][0], mesh.primitives[i][1]);
        }

    }

    public void renderColored(float[] proj, float[] view, float[] mvp, HashMap<String, GlRenderer> glRenderers, float sec, float dur, float[] m, float[][] colors, int program) {

        // Connect vertexBuffer to attribute shader attributes
        if (!mesh.draw(proj, view, mvp, glRenderers, m, program)) return;
        int uniformLoc = GLES20.glGetUniformLocation(program, "u_Color");

        // Line width affects only line primitives, and it is set once for all rows of this call.
        GLES20.glLineWidth(lineWidth);

        // Draw the vertexBuffer
        float alpha = MathUtils.clampFloat(0, placement[0], 1);
        for (int i = 0; i < mesh.primitives.length; i++) {
            // Here the entry's texture slot is handed over with colors to pick the colour.
            MathUtils.uploadUniformVec4(uniformLoc, colors, mesh.primitives[i][2], alpha);
            GLES20.glDrawArrays(mesh.primitives[i][3], mesh.primitives[i][0], mesh.primitives[i][1]);
        }

    }

    public interface SampleFunction {
        float[] sample(float sec, float i);
    }

    public void update(float[] proj, float[] view, float[] mvp, HashMap<String, GlRenderer> glRenderers, float sec, float dur, int[] programs) {
        if (mesh == null) return;
        if (programs == null) return;

        // Example: placement {0.2, 0, 1, 0.3} gives 0.5, then 0.8, then 1.1, which is clamped to
        // 1. That meets the upper stop, so the rate becomes 0. The upper check runs first, so if
        // the lower stop exceeds the upper one, the lower stop wins.
        placement[0] += placement[3];
        placement[0] = MathUtils.clampFloat(0, placement[0], 1);
        if (placement[0] >= placement[2]) {
            placement[0] = placement[2];
            placement[3] = 0;
        }
        if (placement[0] <= placement[1]) {
            placement[0] = placement[1];
            placement[3] = 0;
        }
        // At level 0 nothing is sampled or drawn, so the Sensor function's smoothing state does
        // not advance while the scene is hidden.
        if (placement[0] <= 0) return;
        float i = dur;
        // sampleFunction must be set. init stores the caller's function, and setFunction changes
        // it only for known names.
        float[] m = sampleFunction.sample(sec, i);
        renderKind(proj, view, mvp, glRenderers, sec, dur, m, programs);
    }

    /**
     * Initializes this Scene from its configuration.
     *
     * @return always true
     */
    public boolean init(String key, final String name, Context context, float modelScale, String drawing, float[] origin, SampleFunction function, float[] placement, String markers, ValueTable[] layers) {

        // loadConfig runs first, so a malformed drawing throws before any field is set. placement,
        // origin and layers are stored as given, not copied. mesh is reset to null, so render
        // draws nothing until a mesh is assigned.
        loadConfig(drawing);
        this.placement = placement;
        this.sceneName = name;
        this.appContext = context;
        this.sampleFunction = function;
        this.modelScale = modelScale;
        this.origin = origin;
        mesh = null;
        this.layers = layers;
        this.markers = new HashMap<>();
        controls = new HashMap<>();
        functions = new HashMap<>();
        // F0 scales sec by each weight. For example, weights {1, 0, 0, 0, 0, 2} and sec 3 give {3,
        // 0, 0, 0, 0, 6}.
        functions.put("F0", new SampleFunction() {
            @Override
            public float[] sample(float sec, float i) {
                return MathUtils.multiplyArrays(weights, new float[]{sec, sec, sec, sec, sec, sec});
            }
        });
        // standStill ignores both arguments.
        functions.put("standStill", new SampleFunction() {
            @Override
            public float[] sample(float sec, float i) {
                return MathUtils.multiplyArrays(weights, new float[]{0, 0, 0, 0, 0, 0});
            }
        });

        // Sensor does not apply weights. Its output depends on the second argument, the angles
        // field and the pitch and roll state kept between calls.
        functions.put("Sensor", new SampleFunction() {
            @Override
            public float[] sample(float sec, float i) {
                return sensorDelta(sec, i);
            }
        });
        this.markers.put("null", new Object() {});
        this.markers.put("sphere", new Object() {});
        this.markers.put("cylinder", new Object() {});
        return true;
    }

    /**
     * Sets the level directly, with no clamping and no change to the rate. The next update adds
     * the rate and clamps.
     */
    public boolean setLevel(float from) {
        placement[0] = from;
        return true;
    }

    /**
     * A rising rate counts as showing even at level 0, and a falling rate counts as hidden even at
     * full level. Only when the rate is 0 does the level itself decide.
     */
    public boolean isShowing() {
        if (placement[3] > 0) return true;
        if (placement[3] < 0) return false;
        return placement[0] > 0;
    }

    public boolean setFunction(String functionName, float[] weights) {
        // weights is replaced even when the name is unknown. In that case a toast is shown and
        // sampleFunction keeps its previous value. Both paths return true.
        this.weights = weights;
        if (functions.containsKey(functionName)) {
            sampleFunction = functions.get(functionName);
            return true;
        }
        MathUtils.showToast("setFunction: functionName <" + functionName + "> unknown");
        return true;
    }

    public String startAction(String action) {
        // The callback runs on a new thread, and action is returned at once without waiting for
        // it. layers and the current row are read when the thread runs, not when startAction is
        // called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ValueTable[] tables = layers;
                tables[0].rows.get(tables[0].currentIndex).control.onChanged();
            }
        }).start();
        return action;
    }

    public boolean snapToMax() {
        // Moves the level to the upper stop and leaves the rate untouched.
        placement[0] = placement[2];
        return true;
    }

    public boolean register(HashMap<String, Scene> sats) {
        // Keyed by sceneName, so a scene with the same name already in the map is replaced.
        sats.put(sceneName, this);
        return true;
    }
}
