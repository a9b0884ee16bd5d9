package app.jalvalio;

import android.content.Context;
import android.opengl.GLES20;

import app.chart.MathUtils;
import app.chart.MeshRenderer;

import java.util.HashMap;

public class PolyLine extends Scene {

    public PolyLine(String name, Context appContext, float sc, float[] extents, float[] posXYZ, SampleFunction interactionState, String name2, float[] defines) {
        super();
        float getDivider = ((float)0.5);
        // The curve radius is half of sc times extents[0]. extents[1] is truncated to the point
        // count.
        float curveScale = getDivider * sc * extents[0];
        int intDiv = ((int) extents[1]);
        lineWidth = (int)extents[2];
        init("gPolyLine", name, appContext, sc, name2, posXYZ, interactionState, defines, "gInvoluteDefault = %f", layers);
        mesh = buildModel("modell0", curveScale, intDiv, posXYZ, drawInfo);
    }

    protected MeshRenderer buildModel(String name0, float sc, int intDiv, float[] posXYZ, int[] drawInfo) {
        float[] vertexArray = new float[intDiv*8];
        int[][] primitivesArray = new int[1][4];
        primitivesArray[0] = new int[]{ 0,intDiv,0, LINE_STRIP };
        for (int ii = 0; ii < intDiv; ii++) {
            int oi = ii * 8;
            // Each index is one degree, converted to radians, so the points cover 0..intDiv-1
            // degrees. Each is a point of the involute x = r(cos t + t sin t), y = r(sin t - t cos
            // t).
            float Inv = ((float) ii) * 0.017453292f;
            vertexArray[0 + oi] = sc * (cosine(Inv) + sine(Inv) * Inv);
            vertexArray[1 + oi] = sc * (sine( Inv) - Inv * cosine(Inv));
            for (int i = 2; i < 8; i++)
                vertexArray[i + oi] = 0.0f;
        }
        return new MeshRenderer(appContext, name0, vertexArray, posXYZ, drawInfo, primitivesArray);
    }

    @Override
    public void renderColored(float[] centre_matrix, float[] position, float[] viewmat, HashMap<String, GlRenderer> text_renders, float Local, float obj_pred_z, float[] sprite_matrix, float[][] colors, int myProgram) {
        if (!mesh.draw(centre_matrix, position, viewmat, text_renders, sprite_matrix, myProgram))
            return;

        // number of line points to draw, derived from Local
        int pixelsLine = ((int) Math.abs(Local))%mesh.primitives[0][1];
        int pixelsCount = MathUtils.clampInt(0, pixelsLine +1, mesh.primitives[0][1]);
        int uColor = GLES20.glGetUniformLocation(myProgram, "u_Color");
        GLES20.glLineWidth(lineWidth);
        MathUtils.uploadUniformVec4(uColor, colors, mesh.primitives[0][2], placement[0]);
        GLES20.glDrawArrays(mesh.primitives[0][3], mesh.primitives[0][0], pixelsCount);
    }
}
