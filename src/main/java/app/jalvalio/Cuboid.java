/*
 * Builds a box from six rectangular faces, each split into a grid of cells with two triangles per
 * cell, into one vertex array sized in advance from the division counts. Every grid corner passes
 * through a PointMapper before the normal of its cell is taken, so the shape can be bent while the
 * grid stays the same. updateModel rebuilds the mesh from the stored divisions with a new size,
 * texture stretch and mapper. The default mapper returns an unchanged copy of each point.
 */
package app.jalvalio;

import android.content.Context;

import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.geometry.callbacks.PointMapper;

public class Cuboid extends Scene {
    /**
     * Identity mapping that returns a new three-element copy of the point.
     */
    PointMapper mapper = new PointMapper() {
        @Override
        public float[] transform(float[] point) {
            return new float[] { point[0], point[1], point[2] };
        }
    };
    /**
     * Division counts along x, y and z, cloned in the constructor and reused by updateModel.
     */
    int[] dimensions;

    public Cuboid(String name, Context appContext, float sc, int[] dimensions, float[] size, float[] translate_xyz, SampleFunction motion, String drawing, float[] placement) {
        super();
        init("gCuboid", name, appContext, sc, drawing, translate_xyz, motion, placement, "gCuboidDefault = %f", layers);
        mesh = buildModel("modell0", sc, this.dimensions = dimensions.clone(), size, translate_xyz, drawInfo, 1.0f, mapper);
    }

    public MeshRenderer buildModel(String name, float sc, int[] div, float[] size, float[] translate_xyz, int[] drawInfo, float max, PointMapper callback) {
        int divX = div[0];
        int divY = div[1];
        int divZ = div[2];

        // One row per face: first vertex, vertex count, a per-face value, and TRIANGLES. The count
        // is cells x 2 triangles x 3 vertices. Each start is the previous start plus the previous
        // count, so the faces are contiguous. Rows must stay in the same order as the addSurface
        // calls below. With div {2,3,4}, the starts are 0, 36, 108, 156, 192, 264 and the total is
        // 312 vertices.
        int[][] primitivesArray = new int[6][];
        primitivesArray[0] = new int[]{ 0,              divX * 2 * divY * 3, 2,TRIANGLES};
        primitivesArray[1] = new int[]{ primitivesArray[0][0] + primitivesArray[0][1], divZ * 2 * divY * 3, 1,TRIANGLES};
        primitivesArray[2] = new int[]{ primitivesArray[1][0] + primitivesArray[1][1], divZ * 2 * divX * 3, 3,TRIANGLES};
        // Faces 3 to 5 reuse the counts of faces 0 to 2, because opposite faces have the same
        // grid.
        primitivesArray[3] = new int[]{ primitivesArray[2][0] + primitivesArray[2][1], primitivesArray[0][1], 2,TRIANGLES};
        primitivesArray[4] = new int[]{ primitivesArray[3][0] + primitivesArray[3][1], primitivesArray[1][1], 0,TRIANGLES};
        primitivesArray[5] = new int[]{ primitivesArray[4][0] + primitivesArray[4][1], primitivesArray[2][1], 3,TRIANGLES};

        // 8 floats per vertex; the {2,3,4} example gives 312 x 8 = 2496 floats, and the six
        // addSurface calls must write exactly that many vertices.
        float[] vertexArray = new float[(primitivesArray[5][0] + primitivesArray[5][1])*8];
        // Faces are centred on x and y but run from z 0 to depth.
        float width  =  sc * size[0];
        float height =  sc * size[1];
        float depth  =  sc * size[2];
        int[] vertexCount = new int[] {0};
        // The face at z 0 steps along x, then y, with a texture u stretch of 1.
        addSurface(vertexArray, vertexCount, new float[]{ -width/2,  -height/2, 0 }, new float[]{  width,   0,       0      }, new float[]{  0,       height,  0       }, divX, divY, new float[]{ 0, 1   }, callback);
        // The two faces at x = plus and minus width/2 (this call and the fifth) take max as the u
        // stretch along the depth.
        addSurface(vertexArray, vertexCount, new float[]{ width/2,   -height/2, 0 }, new float[]{  0,       0,       depth  }, new float[]{  0,       height,  0       }, divZ, divY, new float[]{ 0, max }, callback);
        addSurface(vertexArray, vertexCount, new float[]{ width/2,   height/2,  0 }, new float[]{  0,       0,       depth  }, new float[]{ -width,   0,       0       }, divZ, divX, new float[]{ 0, 1   }, callback);
        // The face at z = depth has side2 pointing down in y, so side1 x side2 points the other
        // way from the first face.
        addSurface(vertexArray, vertexCount, new float[]{ -width/2,  height/2,  depth },new float[]{ width,  0,       0      }, new float[]{  0,      -height,  0       }, divX, divY, new float[]{ 0, 1   }, callback);
        addSurface(vertexArray, vertexCount, new float[]{ -width/2  ,height/2,  0 }, new float[]{  0,       0,       depth  }, new float[]{  0,      -height,  0       }, divZ, divY, new float[]{ 0, max }, callback);
        addSurface(vertexArray, vertexCount, new float[]{ -width/2,  -height/2, 0 }, new float[]{  0,       0,       depth  }, new float[]{  width,   0,       0       }, divZ, divX, new float[]{ 0, 1   }, callback);

        return new MeshRenderer(appContext, name, vertexArray, translate_xyz, drawInfo, primitivesArray);
    }

    public void updateModel(float[] size, float max, PointMapper callback) {
        // Reuses the stored divisions, modelScale and origin; only size, max and the mapper
        // change, and mesh is replaced.
        mesh = buildModel("modell0", modelScale, dimensions, size, origin, drawInfo, max, callback);
    }

    public void addSurface(float[] vertexArray, int[] vertexCount, float[] start, float[] side1, float[] side2, int divideSide1, int divideSide2, float[] texmap, PointMapper callback) {
        // A division of 0 skips that face's loop, which matches its zero count in the primitive
        // table.
        float stepSide1 = 1f / divideSide1;
        float stepSide2 = 1f / divideSide2;

        // Scratch arrays shared by all cells; p00 to p11 are then replaced by whatever the mapper
        // returns.
        float[] stepSide1XYZ = new float[3];
        float[] stepSide2XYZ = new float[3];
        float[] p00 = new float[3];
        float[] p10 = new float[3];
        float[] p01 = new float[3];
        float[] p11 = new float[3];

        for (int side1I = 0; side1I < divideSide1; side1I++) {
            for (int side2I = 0; side2I < divideSide2; side2I++) {
                // texture coordinates of the 4 points
                float[] textureP00 = new float[2];
                // u is scaled by texmap[1] and v always spans 0 to 1; with max 2 and 4 divisions,
                // u steps 0, 0.5, 1, 1.5, 2.
                textureP00[0] = texmap[1] * stepSide1 * (side1I + 0);
                textureP00[1] = stepSide2 * (side2I + 0);

                float[] textureP10 = new float[2];
                textureP10[0] = texmap[1] * stepSide1 * (side1I + 1);
                textureP10[1] = stepSide2 * (side2I + 0);

                float[] textureP01 = new float[2];
                textureP01[0] = texmap[1] * stepSide1 * (side1I + 0);
                textureP01[1] = stepSide2 * (side2I + 1);

                float[] textureP11 = new float[2];
                textureP11[0] = texmap[1] * stepSide1 * (side1I + 1);
                textureP11[1] = stepSide2 * (side2I + 1);

                // scale against dimmentions
                for (int x = 0; x < 3; x++) stepSide1XYZ[x] = side1[x] * stepSide1;
                for (int y = 0; y < 3; y++) stepSide2XYZ[y] = side2[y] * stepSide2;

                // Build surfaces
                for (int x = 0; x < 3; x++) p00[x] = start[x] + stepSide1XYZ[x] * (side1I + 0) + stepSide2XYZ[x] * (side2I + 0);
                for (int x = 0; x < 3; x++) p10[x] = start[x] + stepSide1XYZ[x] * (side1I + 1) + stepSide2XYZ[x] * (side2I + 0);
                for (int x = 0; x < 3; x++) p01[x] = start[x] + stepSide1XYZ[x] * (side1I + 0) + stepSide2XYZ[x] * (side2I + 1);
                for (int x = 0; x < 3; x++) p11[x] = start[x] + stepSide1XYZ[x] * (side1I + 1) + stepSide2XYZ[x] * (side2I + 1);

                // Mapping happens before the normal, so the normal follows the mapped surface; the
                // mapper must return at least three components.
                p00 = callback.transform(p00);
                p10 = callback.transform(p10);
                p01 = callback.transform(p01);
                p11 = callback.transform(p11);

                // One normal per cell, from the first three mapped corners, is shared by both
                // triangles, so a non-flat mapped cell is still shaded flat.
                float[] normal  = app.chart.VectorMath.triangleNormal(p00, p10, p01, -1.0f);

                // p00-p01-p11 and p00-p11-p10 cover the cell; six vertices per cell match the
                // count in the primitive table.
                MathUtils.appendVertexData(vertexArray, vertexCount, p00, normal, textureP00);
                MathUtils.appendVertexData(vertexArray, vertexCount, p01, normal, textureP01);
                MathUtils.appendVertexData(vertexArray, vertexCount, p11, normal, textureP11);

                MathUtils.appendVertexData(vertexArray, vertexCount, p00, normal, textureP00);
                MathUtils.appendVertexData(vertexArray, vertexCount, p11, normal, textureP11);
                MathUtils.appendVertexData(vertexArray, vertexCount, p10, normal, textureP10);
            }
        }
    }
}
