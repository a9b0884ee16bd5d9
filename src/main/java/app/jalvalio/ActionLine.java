/*
 * Builds a line mesh between two points held in matrix: the first stays at the origin and the
 * second lies a length Ln away at angle alfa. Ln comes from two square-root legs of the scaled
 * extents, or straight from extents[6] when mirrored. The constructor scales the caller's extents
 * array in place before init and buildModel read it. buildModel calls drawPoints once per pass and
 * allocates the primitive table after the count pass and the vertex array after the measure pass.
 */
package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.MeshRenderer;

public class ActionLine extends Scene {
    private boolean mirrored = false;
    /**
     * Rows are x,y,z of the two points; computeMatrix overwrites and returns this same array on
     * each call.
     */
    public float[][] matrix = new float[2][3];

    public ActionLine(String name, Context appContext, float sc, float[] extents, float[] posXYZ, SampleFunction motion, String drawing, float[] placement, boolean mirror) {
        super();
        mirrored = mirror;
        lineWidth = 5;

        // Half scale for the first two extents
        float halfSc = 0.5f * sc;

        // Scale the extents
        extents[0] = halfSc * extents[0];
        extents[1] = halfSc * extents[1];
        extents[2] = sc * extents[2];
        extents[3] = sc * extents[3];
        // By now extents has been changed in place, so a caller reusing the same array would scale
        // it again.
        init("gActionLine", name, appContext, sc, drawing, posXYZ, motion, placement, "gActionLineDefault = %f", layers);
        mesh = buildModel("modell0", sc, extents, posXYZ, drawInfo);
    }

    protected MeshRenderer buildModel(String name0, float sc, float[] extents, float[] posXYZ, int[] drawInfo) {
        // This local refers to the field array, since computeMatrix returns the field itself.
        float[][] matrix = computeMatrix(extents);
        int[] pct = {0};
        int[] vertices_count = {0};
        int[] Mode = {0};
        float[] vertexArray = null;
        int[][] primitivesArray = null;
        int vct = 0;
        // Relies on MODE_COUNT, MODE_MEASURE and MODE_DRAW being reached in that order below
        // PASS_COUNT, so each pass finds the arrays that an earlier pass allocated.
        for( ; Mode[0] < PASS_COUNT; Mode[0]++) {
            vertices_count[0] = 0;
            // The count is reset before each pass so each pass counts from zero; vertexArray holds
            // 8 floats per vertex.
            drawPoints(Mode[0], vertices_count, primitivesArray, pct, vertexArray, posXYZ, new int[]{0}, matrix);
            if (Mode[0] == MODE_COUNT)
                primitivesArray = new int[vertices_count[0]][4];
            if (Mode[0] == MODE_MEASURE) {
                vct = vertices_count[0];
                vertexArray = new float[vct*8];
            }
            if (Mode[0] == MODE_DRAW)
                boundingBox = new BoundingBox(vertexArray, vct, 8);
        }
        return new MeshRenderer(appContext, name0, vertexArray, posXYZ, drawInfo, primitivesArray);
    }

    float[][] computeMatrix(float[] extents) {
        float aw  = extents[0];
        float ri  = extents[1];
        float rb  = extents[2];
        float ra  = extents[3];
        float alfa = extents[4];

         // Needs |aw| no larger than |rb|, or the root is NaN; rb 5 and aw 3 give L = 4.
         float L = ((float) (Math.sqrt(rb*rb - aw*aw)));
         // ra 5 and ri 4 add sqrt(25 - 16) = 3, so with L = 4 the length is 7.
         float Ln = !mirrored ? ((float)Math.sqrt((ra*ra) - (ri*ri))) + L : 0.0f;
         if (mirrored)
             Ln = extents[6];

        matrix[0][0] = 0.0f;
        matrix[0][1] = 0.0f;
        matrix[0][2] = 0.0f;
        // With Ln 7 and alfa 0 the far point is (7, 0, 0).
        matrix[1][0] = Ln*cosine(alfa);
        matrix[1][1] = Ln* sine( alfa);
        matrix[1][2] = 0.0f;
        return matrix;
    }
}
