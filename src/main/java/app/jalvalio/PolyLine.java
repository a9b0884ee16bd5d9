/*
 * Builds a line strip of points along a circle involute and draws a growing prefix of it over
 * time. The constructor takes the curve scale, the point count and the line width from extents.
 * buildModel fills only x and y of each 8-float vertex and leaves the rest zero. renderColored
 * draws only when the mesh's own draw returns true, and picks how many points to draw from sec.
 */
package app.jalvalio;

import android.content.Context;
import android.opengl.GLES20;

import app.chart.MathUtils;
import app.chart.MeshRenderer;

import java.util.HashMap;

public class PolyLine extends Scene {

    public PolyLine(String name, Context appContext, float sc, float[] extents, float[] posXYZ, SampleFunction motion, String drawing, float[] placement) {
        super();
        // Half of sc x extents[0]; extents[1], truncated to int, gives the point count.
        float curveScale = 0.5f * sc * extents[0];
        int pointCount = ((int) extents[1]);
        lineWidth = (int)extents[2];
        init("gPolyLine", name, appContext, sc, drawing, posXYZ, motion, placement, "gInvoluteDefault = %f", layers);
        mesh = buildModel("modell0", curveScale, pointCount, posXYZ, drawInfo);
    }

    protected MeshRenderer buildModel(String name0, float sc, int pointCount, float[] posXYZ, int[] drawInfo) {
        float[] vertexArray = new float[pointCount*8];
        int[][] primitivesArray = new int[1][4];
        // One primitive: start 0, pointCount vertices, a 0 that is later passed with colors to
        // uploadUniformVec4, and LINE_STRIP.
        primitivesArray[0] = new int[]{ 0,pointCount,0, LINE_STRIP };
        for (int ii = 0; ii < pointCount; ii++) {
            int oi = ii * 8;
            // Each index is one degree, converted to radians, so the points cover 0..pointCount-1
            // degrees. Each is a point of the involute x = r(cos t + t sin t), y = r(sin t - t cos
            // t).
            float angle = ii * 0.017453292f;
            // Angle 0 gives (sc, 0); with 90 points the last angle is 89 degrees.
            vertexArray[0 + oi] = sc * (cosine(angle) + sine(angle) * angle);
            vertexArray[1 + oi] = sc * (sine( angle) - angle * cosine(angle));
        }
        return new MeshRenderer(appContext, name0, vertexArray, posXYZ, drawInfo, primitivesArray);
    }

    @Override
    public void renderColored(float[] proj, float[] view, float[] mvp, HashMap<String, GlRenderer> glRenderers, float sec, float dur, float[] m, float[][] colors, int program) {
        if (!mesh.draw(proj, view, mvp, glRenderers, m, program))
            return;

        // number of line points to draw, derived from sec
        int pixelsLine = ((int) Math.abs(sec))%mesh.primitives[0][1];
        int pixelsCount = MathUtils.clampInt(0, pixelsLine +1, mesh.primitives[0][1]);
        int uColor = GLES20.glGetUniformLocation(program, "u_Color");
        GLES20.glLineWidth(lineWidth);
        MathUtils.uploadUniformVec4(uColor, colors, mesh.primitives[0][2], placement[0]);
        // Draws from the primitive's start in its own mode, but only pixelsCount vertices.
        GLES20.glDrawArrays(mesh.primitives[0][3], mesh.primitives[0][0], pixelsCount);
    }
}
