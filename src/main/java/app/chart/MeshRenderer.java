/*
 * Holds a mesh as an interleaved float array, copies it into a direct native-order FloatBuffer and
 * sets up an OpenGL ES 2.0 program to render it. The first draw looks up attribute and uniform
 * locations once. Each draw then builds a model matrix from a base transform plus a chart
 * transform, binds position, normal and texture-coordinate attributes from the shared buffer,
 * loads ambient and spot-light uniforms, and uploads the model-view and model-view-projection
 * matrices. The same faces can be written out as an ASCII STL file, with strips and fans broken
 * into single triangles.
 */
package app.chart;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.jalvalio.GlRenderer;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class MeshRenderer {
    /**
     * Interleaved vertex data. The 32-byte stride used in draw is these 8 floats at 4 bytes each.
     */
    public float[] vertices;
    protected int positionLocation;
    protected int normalLocation;
    protected float[] modelMatrix;
    protected int texCoordLocation;
    protected float[] mvpMatrix;
    protected int mvpLocation;
    protected int mvLocation;
    /**
     * Six values: a translation in x, y and z, then rotation angles in degrees about the x, y and
     * z axes.
     */
    protected float[] transform;
    protected FloatBuffer vertexBuffer;
    /**
     * Added component by component to the chart transform on every draw, so it needs at least six
     * entries.
     */
    protected float[] baseTransform;
    protected int spotCountLocation;
    /**
     * These arrays have three slots, so more than three spots throws
     * ArrayIndexOutOfBoundsException in bindLocations or in draw.
     */
    protected int[] spotPositionLocations;
    protected int[] spotColorLocations;
    protected int[] spotIntensityLocations;
    protected int ambientLocation;
    /**
     * Set to 1 after the first bindLocations call. Later calls reuse the cached locations even if
     * a different program is passed.
     */
    protected int initialized;
    /**
     * Each row gives the first vertex index at [0], the vertex count at [1] and the GL primitive
     * mode at [3].
     */
    public int[][] primitives;
    /**
     * Cleared while draw runs. A draw that starts while it is false returns false and does
     * nothing.
     */
    public boolean ready;
    protected boolean locked;

    public MeshRenderer(Context vContext, String vShader, StlMesh vModel, float vBaseXForm[], int[] attributes){
        initialized = 0;
        ready = true;
        locked = false;
        mvpMatrix = new float[16];
        modelMatrix = new float[16];
        transform = new float[6];
        spotPositionLocations = new int[3];
        spotColorLocations = new int[3];
        spotIntensityLocations = new int[3];
        while(locked);
        locked =true;
        baseTransform = vBaseXForm;
        // Faces and vertices come straight from the StlMesh, so both objects share these arrays.
        primitives = vModel.faces;
        float[] data = vModel.vertices;
        vertices = data;
        // A one-element vertex array ends construction here, before any vertex buffer is created.
        if(vertices.length == 1) return;
        // 4 bytes per float. A direct buffer in native byte order is the form that
        // glVertexAttribPointer reads from client memory. position(0) rewinds the buffer after
        // put.
        vertexBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        locked = false;
    }

    public MeshRenderer(Context vContext, String vShader, float data[], float vBaseXForm[], int[] attributes, int[][] vFaces){
        initialized = 0;
        ready = true;
        locked = false;
        mvpMatrix = new float[16];
        modelMatrix = new float[16];
        transform = new float[6];
        spotPositionLocations = new int[3];
        spotColorLocations = new int[3];
        spotIntensityLocations = new int[3];
        while(locked);
        locked =true;
        baseTransform = vBaseXForm;
        primitives = vFaces;
        vertices = data;
        if(vertices.length == 1) return;
        vertexBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        locked = false;
    }
    /**
     * Runs its body only once. It turns on back-face culling, depth testing and alpha blending
     * (source alpha, one minus source alpha), then caches the locations of the named shader
     * variables.
     */
    public void bindLocations(int nSpots, int program){
        if(initialized == 1) return;
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);

        mvpLocation= GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        mvLocation= GLES20.glGetUniformLocation(program, "u_MVMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        normalLocation = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinates");
        ambientLocation = GLES20.glGetUniformLocation(program, "u_Ambientlight");


        spotCountLocation = GLES20.glGetUniformLocation(program, "u_nSpots");
        for(int i = 0; i < nSpots; i++) {
            // Each spot's fields are found by their array-element names, such as
            // u_Spots[0].position.
            spotPositionLocations[i] = GLES20.glGetUniformLocation(program, "u_Spots["+i+"].position");
            spotIntensityLocations[i] = GLES20.glGetUniformLocation(program, "u_Spots["+i+"].intensity");
            spotColorLocations[i] = GLES20.glGetUniformLocation(program, "u_Spots["+i+"].color");
        }

        initialized = 1;
    }

    /**
     * vParams[4] is the file name and the first number in vParams[2] is the scale applied to every
     * position. Primitives whose mode is not triangles, strip or fan are skipped. Any exception
     * shows a toast and prints the stack trace, and try-with-resources closes the writer.
     */
    public void exportStl(File directory, String[] vParams){
        directory.mkdirs();
        File path = new File(directory, vParams[4]);
        float size = MathUtils.parseFloatList(vParams[2])[0];

        try (FileWriter writer = new FileWriter(path)) {
            writer.write("solid MLP STL\n");
            for (int i = 0; i < primitives.length; i++) {
                if (primitives[i][3] == GLES20.GL_TRIANGLES) writeTriangles(writer, vertices, primitives[i][0], primitives[i][1], size);
                if (primitives[i][3] == GLES20.GL_TRIANGLE_STRIP) writeStrip(writer, vertices, primitives[i][0], primitives[i][1], size);
                if (primitives[i][3] == GLES20.GL_TRIANGLE_FAN) writeFan(writer, vertices, primitives[i][0], primitives[i][1], size);
            }
            writer.append("endsolid MLP STL\n");
            writer.flush();
            writer.close();
        } catch (Exception e) {
            MathUtils.showToast("Exception hier");
            e.printStackTrace();

        }
    }

    // vertex layout: position(3), normal(3), texcoord(2) = 8 floats per vertex
    void writeFan(FileWriter writer, float[] data, int offset, int length, float size) {
        // Turns the first vertex index into a float index. Every facet shares the first vertex: 5
        // vertices give (0,1,2), (0,2,3) and (0,3,4).
        offset *= 8;
        for (int i = 1; i < length - 1; i++) writeFacet(writer, data, offset, offset + i * 8, offset + (i + 1) * 8, size);
    }

    /**
     * p0, p1 and p2 are float indices into data. Positions are multiplied by size, while the
     * normal comes only from the first vertex and is not scaled.
     */
    void writeFacet(FileWriter writer, float[] data, int p0, int p1, int p2, float size) {
        float[] v0 = {data[p0] * size, data[p0 + 1] * size, data[p0 + 2] * size};
        float[] v1 = {data[p1] * size, data[p1 + 1] * size, data[p1 + 2] * size};
        float[] v2 = {data[p2] * size, data[p2 + 1] * size, data[p2 + 2] * size};
        float[] nm = {data[p0 + 3], data[p0 + 4], data[p0 + 5]};
        try {
            writer.append("  facet normal");
            // %15.6e right-aligns the number in 15 characters; 1.5 becomes three spaces followed
            // by 1.500000e+00. The replace turns a locale decimal comma into a dot.
            writer.append(String.format("%15.6e", nm[0]).replace(",","."));
            writer.append(String.format("%15.6e", nm[1]).replace(",","."));
            writer.append(String.format("%15.6e", nm[2]).replace(",","."));
            writer.append("\n");
            writer.append("    outer loop\n");
            writer.append("      vertex");
            writer.append(String.format("%15.6e", v0[0]).replace(",","."));
            writer.append(String.format("%15.6e", v0[1]).replace(",","."));
            writer.append(String.format("%15.6e\n", v0[2]).replace(",","."));
            writer.append("      vertex");
            writer.append(String.format("%15.6e", v1[0]).replace(",","."));
            writer.append(String.format("%15.6e", v1[1]).replace(",","."));
            writer.append(String.format("%15.6e\n", v1[2]).replace(",","."));
            writer.append("      vertex");
            writer.append(String.format("%15.6e", v2[0]).replace(",","."));
            writer.append(String.format("%15.6e", v2[1]).replace(",","."));
            writer.append(String.format("%15.6e\n", v2[2]).replace(",","."));
            writer.append("    endloop\n");
            writer.append("  endfacet\n");
        } catch (Exception e) {
            MathUtils.showToast("Exception Data");
            e.printStackTrace();
        }
    }

    public boolean draw(float[] viewMatrix, float[] projectionMatrix, float[] ambientLight, HashMap<String, GlRenderer> spots, float[] chartTransform, int program){
        int nSpots = spots.size();
        float[] eyePos = new float[4];
        if(!ready) return false;
        ready = false;
        GLES20.glUseProgram(program);
        bindLocations(nSpots, program);

        // Each component is the base value plus the chart value; for example, a base x of 1 and a
        // chart x of 2 give a translation of 3.
        for(int i = 0; i < 6; i++) transform[i] = baseTransform[i] + chartTransform[i];

        Matrix.setIdentityM(modelMatrix, 0);
        // translateM and rotateM multiply on the right, so vertices are rotated about z first,
        // then y, then x, and translated last.
        Matrix.translateM(modelMatrix, 0, transform[0], transform[1], transform[2]);
        Matrix.rotateM(modelMatrix, 0, transform[3], 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(modelMatrix, 0, transform[4], 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(modelMatrix, 0, transform[5], 0.0f, 0.0f, 1.0f);

        // All three attributes read the same buffer with a 32-byte stride, starting at float 0, 3
        // and 6.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 32, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 32, vertexBuffer);
        GLES20.glEnableVertexAttribArray(normalLocation);
        vertexBuffer.position(6);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 32, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glUniform4f(ambientLocation, ambientLight[0], ambientLight[1], ambientLight[2], ambientLight[3]);
        GLES20.glUniform1i(spotCountLocation, nSpots);
        int index = 0;
        // Spot slots are filled in the map's iteration order. Positions are moved into eye space
        // with the view matrix, and each spot position needs four components.
        for(Map.Entry<String, GlRenderer> spot : spots.entrySet()) {
            GlRenderer vSpot = spot.getValue();
            Matrix.multiplyMV(eyePos, 0, viewMatrix, 0, vSpot.position, 0);
            GLES20.glUniform3f(spotPositionLocations[index], eyePos[0], eyePos[1], eyePos[2]);
            GLES20.glUniform1f(spotIntensityLocations[index], vSpot.state.params[0]);
            GLES20.glUniform4f(spotColorLocations[index], vSpot.state.color[0], vSpot.state.color[1], vSpot.state.color[2], vSpot.state.color[3]);
            index++;
        }

        // mvpMatrix holds view times model at this point and is uploaded as the model-view matrix
        // before it is overwritten.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvLocation, 1, false, mvpMatrix, 0);
        // The clone is passed because Matrix.multiplyMM gives undefined results when the result
        // array overlaps an input.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix.clone(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        ready = true;
        return true;
    }

    /**
     * Steps two vertices at a time and writes (i, i+1, i+2) and (i+1, i+3, i+2) to keep the
     * winding consistent. For example, 6 vertices give 4 facets and 5 give 3.
     */
    void writeStrip(FileWriter writer, float[] data, int offset, int length, float size) {
        // i counts vertices from offset, and each p value is a float index, 8 floats per vertex.
        for (int i = offset; i < offset + length - 2; i += 2) {
            int p0 = i * 8;
            int p1 = (i + 1) * 8;
            int p2 = (i + 2) * 8;
            int p3 = (i + 3) * 8;
            writeFacet(writer, data, p0, p1, p2, size);
            // The second facet needs a fourth vertex; with 5 vertices the pass at i = 2 writes
            // only (2,3,4).
            if (i + 3 < offset + length) writeFacet(writer, data, p1, p3, p2, size);
        }
    }

    /**
     * Writes one facet for each full group of three vertices and ignores any remainder. For
     * example, 7 vertices give facets from vertices 0–2 and 3–5; vertex 6 is ignored.
     */
    void writeTriangles(FileWriter writer, float[] data, int offset, int length, float size) {
        for (int i = offset; i < offset + length - 2; i += 3) {
            int p0 = i * 8;
            int p1 = (i + 1) * 8;
            int p2 = (i + 2) * 8;
            writeFacet(writer, data, p0, p1, p2, size);
        }
    }
}
