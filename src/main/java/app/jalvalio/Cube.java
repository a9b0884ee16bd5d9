/*
 * Builds a thin square slab as 6 faces of 2 triangles, 36 vertices in all, each with position,
 * normal, translation and texture coordinates. buildModel calls drawCube once per pass with a
 * vertex counter that it resets before each pass. In the count pass drawCube adds one primitive
 * row. In the measure pass it adds what buildDrawTable returns for a block of 36 TRIANGLES
 * vertices. In the last pass it appends the vertex data into the array sized by the measure pass.
 * The constructor scales extents[0] in place, and only that entry is read as the half size.
 */
package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.MathUtils;
import app.chart.MeshRenderer;

public class Cube extends Scene {
    public Cube(String name, Context appContext, float sc, float[] extents, float[] posXYZ, SampleFunction motion, String drawing, float[] placement) {
        super();
        extents[0] = sc * extents[0];
        init("gCube", name, appContext, sc, drawing, posXYZ, motion, placement, "gCubeDefault = %f", layers);
        mesh = buildModel("modell0", sc, extents, posXYZ, drawInfo);
    }

    /**
     * Returns 1 in every mode; all results go out through the array arguments.
     */
    public int drawCube(int Mode, int[] verticeCount, int[][] primitiveCount, int[] pct, float[] vertexArray, float[] translate_xyz, int[] primitiveTypes, float[] params){
        // 36 = 6 faces x 2 triangles x 3 vertices; it must match the number of appendVertex calls
        // below, or the array sized in the measure pass will not fit them.
        int vertexTotal = 36;
        int step = TRIANGLES;

        if (Mode == MODE_COUNT) {
            verticeCount[0] += 1;
            return 1;
        }
        if (Mode == MODE_MEASURE){
            verticeCount[0] += buildDrawTable(primitiveCount, pct, new int[] {vertexTotal},                                   primitiveTypes,new int[] {step});
            return 1;
        }
        // Half size of the face
        float width  = params[0];
        // Both half sizes come from params[0], so every face of the slab is square; a value of 2
        // puts the corners at plus and minus 2.
        float height = params[0];

        // Allocate memory for the 8 points (vertices)
        float[][] vertices = new float[8][3];
        // Allocate memory for 6 normals
        float[] norm_a1=new float[]{0, 0, 1}; // front
        float[] norm_a2=new float[]{1, 0, 0}; // right
        float[] norm_a3=new float[]{0, 1, 0}; // top
        float[] norm_b1=new float[]{0,-1, 0}; // bottom
        float[] norm_b2=new float[]{-1,0, 0}; // left
        float[] norm_b3=new float[]{0, 0,-1}; // back

        // Front corners sit at z +0.01 and back corners at z -0.01, so the slab is 0.02 thick
        // whatever its width.
        vertices[0] = new float[]{-width,-height, 0.01f};
        vertices[1] = new float[]{ width,-height, 0.01f};
        vertices[2] = new float[]{ width, height, 0.01f};
        vertices[3] = new float[]{-width, height, 0.01f};
        vertices[4] = new float[]{-width,-height,-0.01f};
        vertices[5] = new float[]{ width,-height,-0.01f};
        vertices[6] = new float[]{ width, height,-0.01f};
        vertices[7] = new float[]{-width, height,-0.01f};

        // Form the Pairs here, Vertice, Normal, Texture
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[0], norm_a1, translate_xyz, 0.0f, 0.0f); // front
        // Each face is two triangles sharing a diagonal, such as 0-1-2 and 2-3-0 here, with
        // texture corners (0,0),(1,0),(1,1) then (1,1),(0,1),(0,0).
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[1], norm_a1, translate_xyz, 1.0f, 0.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[2], norm_a1, translate_xyz, 1.0f, 1.0f);

        MathUtils.appendVertex(vertexArray, verticeCount, vertices[2], norm_a1, translate_xyz, 1.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[3], norm_a1, translate_xyz, 0.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[0], norm_a1, translate_xyz, 0.0f, 0.0f);

        // The right face uses the four corners at x = +width: 1, 5, 6 and 2.
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[1], norm_a2, translate_xyz, 0.0f, 0.0f); // right
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[5], norm_a2, translate_xyz, 1.0f, 0.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[6], norm_a2, translate_xyz, 1.0f, 1.0f);

        MathUtils.appendVertex(vertexArray, verticeCount, vertices[6], norm_a2, translate_xyz, 1.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[2], norm_a2, translate_xyz, 0.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[1], norm_a2, translate_xyz, 0.0f, 0.0f);

        // The top face uses the corners at y = +height: 3, 2, 6 and 7.
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[3], norm_a3, translate_xyz, 0.0f, 0.0f); // top
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[2], norm_a3, translate_xyz, 1.0f, 0.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[6], norm_a3, translate_xyz, 1.0f, 1.0f);

        MathUtils.appendVertex(vertexArray, verticeCount, vertices[6], norm_a3, translate_xyz, 1.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[7], norm_a3, translate_xyz, 0.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[3], norm_a3, translate_xyz, 0.0f, 0.0f);

        // The bottom face uses the corners at y = -height: 5, 1, 0 and 4.
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[5], norm_b1, translate_xyz, 0.0f, 0.0f); // bottom
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[1], norm_b1, translate_xyz, 1.0f, 0.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[0], norm_b1, translate_xyz, 1.0f, 1.0f);

        MathUtils.appendVertex(vertexArray, verticeCount, vertices[0], norm_b1, translate_xyz, 1.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[4], norm_b1, translate_xyz, 0.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[5], norm_b1, translate_xyz, 0.0f, 0.0f);

        // The left face uses the corners at x = -width: 0, 3, 7 and 4.
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[0], norm_b2, translate_xyz, 0.0f, 0.0f); // left
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[3], norm_b2, translate_xyz, 1.0f, 0.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[7], norm_b2, translate_xyz, 1.0f, 1.0f);

        MathUtils.appendVertex(vertexArray, verticeCount, vertices[7], norm_b2, translate_xyz, 1.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[4], norm_b2, translate_xyz, 0.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[0], norm_b2, translate_xyz, 0.0f, 0.0f);

        // The back face uses the corners at z = -0.01: 6, 5, 4 and 7.
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[6], norm_b3, translate_xyz, 0.0f, 0.0f); // back
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[5], norm_b3, translate_xyz, 1.0f, 0.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[4], norm_b3, translate_xyz, 1.0f, 1.0f);

        MathUtils.appendVertex(vertexArray, verticeCount, vertices[4], norm_b3, translate_xyz, 1.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[7], norm_b3, translate_xyz, 0.0f, 1.0f);
        MathUtils.appendVertex(vertexArray, verticeCount, vertices[6], norm_b3, translate_xyz, 0.0f, 0.0f);

        return 1;
    }

    /**
     * extents goes to drawCube as its params array, so it needs at least one element.
     */
    public MeshRenderer buildModel(String name, float scale, float[] extents, float[] translate_xyz, int[] primitiveTypes) {
        int[] pct = {0};
        int[] vertices_count = {0};
        int[] Mode = {0};
        float[] vertexArray = null;
        int[][] primitivesArray = null;
        int vct = 0;
        for( ; Mode[0] < PASS_COUNT; Mode[0]++) {
            vertices_count[0] = 0;
            drawCube(Mode[0], vertices_count, primitivesArray, pct, vertexArray, translate_xyz, new int[]{0}, extents);
            // drawCube's count pass adds exactly 1, so the table gets a single row of 4 ints.
            if (Mode[0] == MODE_COUNT)
                primitivesArray = new int[vertices_count[0]][4];
            if (Mode[0] == MODE_MEASURE) {
                vct = vertices_count[0];
                // With 36 counted vertices this is 288 floats.
                vertexArray = new float[vct*8];
            }
            if (Mode[0] == MODE_DRAW)
                boundingBox = new BoundingBox(vertexArray, vct, 8);
        }
        // The renderer gets primitiveTypes, while drawCube itself was given a fresh {0} array.
        return new MeshRenderer(appContext, name, vertexArray, translate_xyz, primitiveTypes, primitivesArray);
    }
}
