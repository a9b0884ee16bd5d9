/*
 * Holds a mesh as a flat float array of eight floats per vertex plus a four-column face table,
 * loaded from app assets either as whitespace-separated text or as a Java object-stream binary.
 * Text loading parses the vertex count, bounding box, face records and then vertex lines, and ends
 * by writing a binary copy through saveBinary, whose layout loadBinary reads back. The other
 * constructors blend two meshes element by element or take given arrays. mirror doubles the
 * triangle list by adding a copy of each triangle with its float 1 negated.
 */
package app.chart;

import android.content.Context;

import app.jalvalio.Scene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Scanner;

public class StlMesh {
    /**
     * Set only by the two loaders; the blend and array constructors leave it null, and saveBinary
     * dereferences it.
     */
    public BoundingBox boundingBox;
    /**
     * Eight floats per vertex; loadBinary and saveBinary treat the first three as position and
     * apply scale only to those.
     */
    public float []  vertices = null;
    /**
     * Four ints per face row; mirror doubles columns 0 and 1 of every row.
     */
    public int [][] faces = null;

    /**
     * Dispatches on substrings, not the extension. A name containing both ".txt" and ".bin" loads
     * twice. A name with neither leaves vertices and faces null and boundingBox unset.
     */
    public StlMesh(Context context, String fileName, float scale){
        if (fileName.contains(".txt")) {
            loadText(context, fileName, scale);
        }
        if (fileName.contains(".bin")) loadBinary(context, fileName, scale);
    }

    /**
     * Per-element blend weight1*m1 + weight2*m2, so m2 needs at least as many floats as m1. faces
     * is shared with m1, not copied, and boundingBox stays null.
     */
    public StlMesh(StlMesh m1, float weight1, StlMesh m2, float weight2){
        // The length comes from m1 alone; with weights 0.5 and 0.5, the values 2 and 4 blend to 3.
        int vCountTot = m1.vertices.length;
        faces = m1.faces;
        vertices = new float[m1.vertices.length];
        for (int i=0; i<vCountTot; i++)
            vertices[i] = weight1*m1.vertices[i] + weight2*m2.vertices[i];
    }

    public StlMesh(float [] verticesIn, int [][]  facesIn){
        this.vertices = MathUtils.copyFloats(verticesIn);
        faces = MathUtils.copyIntMatrix(facesIn);
    }

    public int loadBinary(Context context, String fileName, float scale) {
        try  {
            InputStream is =     context.getAssets().open(fileName) ;
            // ObjectInputStream reads a stream header first, so the asset must have been written
            // by an ObjectOutputStream, as saveBinary does.
            ObjectInputStream dis = new ObjectInputStream(is);

            // The stored count is floats, not vertices: a stored 240 gives 30 vertices.
            int vCount = dis.readInt() / 8;
            vertices = new float[vCount*8];
            boundingBox = new BoundingBox(dis);

            int FacesCount = dis.readInt();
            faces = new int[FacesCount][4];
            for (int ii=0; ii< FacesCount; ii++)
                for (int jj=0; jj<4; jj++)
                    faces[ii][jj] = dis.readInt();

            int idx=0;
            for (int i = 0; i < vCount; i++)  {
                vertices[idx++] = scale*dis.readFloat();
                vertices[idx++] = scale*dis.readFloat();
                vertices[idx++] = scale*dis.readFloat();
                vertices[idx++] = dis.readFloat();
                vertices[idx++] = dis.readFloat();
                vertices[idx++] = dis.readFloat();
                vertices[idx++] = dis.readFloat();
                vertices[idx++] = dis.readFloat();
            }
            dis.close();
            is.close();
        }
        catch(IOException e) {
            MathUtils.showToast("Error: could not open file <"+ fileName +">");
        }
        // Always returns 0. On an IOException, including a file that ends early, a toast is shown
        // and any arrays already assigned are kept.
        return 0;
    }

    // For each triangle (3 vertices of 8 floats) writes a copy mirrored in y
    // with reversed winding, followed by the original triangle.
    public void mirror(){
        // Output is twice the input because each 24-float triangle yields 48 floats; a length that
        // is not a multiple of 24 reads past the end and throws.
        float []  tmp =  new float[2*vertices.length];
        for (int i=0, j=0; i< vertices.length;)
        {
            // The mirrored copy writes v1 before v0 and then v2, negating float 1 of each.
            tmp[j++] =  vertices[i+8];
            tmp[j++] = -vertices[i+9];
            tmp[j++] =  vertices[i+10];
            tmp[j++] =  vertices[i+11];
            tmp[j++] =  vertices[i+12];
            tmp[j++] =  vertices[i+13];
            tmp[j++] =  vertices[i+14];
            tmp[j++] =  vertices[i+15];
            tmp[j++] =  vertices[i+0];
            tmp[j++] = -vertices[i+1];
            tmp[j++] =  vertices[i+2];
            tmp[j++] =  vertices[i+3];
            tmp[j++] =  vertices[i+4];
            tmp[j++] =  vertices[i+5];
            tmp[j++] =  vertices[i+6];
            tmp[j++] =  vertices[i+7];

            tmp[j++] =  vertices[i+16];
            tmp[j++] = -vertices[i+17];
            tmp[j++] =  vertices[i+18];
            tmp[j++] =  vertices[i+19];
            tmp[j++] =  vertices[i+20];
            tmp[j++] =  vertices[i+21];
            tmp[j++] =  vertices[i+22];
            tmp[j++] =  vertices[i+23];
            // The original v0, v1 and v2 follow unchanged, so input triangle k ends up as output
            // triangle 2k+1.
            tmp[j++] =  vertices[i+0];
            tmp[j++] =  vertices[i+1];
            tmp[j++] =  vertices[i+2];
            tmp[j++] =  vertices[i+3];
            tmp[j++] =  vertices[i+4];
            tmp[j++] =  vertices[i+5];
            tmp[j++] =  vertices[i+6];
            tmp[j++] =  vertices[i+7];

            tmp[j++] =  vertices[i+8];
            tmp[j++] =  vertices[i+9];
            tmp[j++] =  vertices[i+10];
            tmp[j++] =  vertices[i+11];
            tmp[j++] =  vertices[i+12];
            tmp[j++] =  vertices[i+13];
            tmp[j++] =  vertices[i+14];
            tmp[j++] =  vertices[i+15];
            tmp[j++] =  vertices[i+16];
            tmp[j++] =  vertices[i+17];
            tmp[j++] =  vertices[i+18];
            tmp[j++] =  vertices[i+19];
            tmp[j++] =  vertices[i+20];
            tmp[j++] =  vertices[i+21];
            tmp[j++] =  vertices[i+22];
            tmp[j++] =  vertices[i+23];
            i += 24;
        }
        vertices = tmp;
        int fCount = faces.length;
        for (int i=0; i<fCount; i++){
            // Columns 0 and 1 are doubled to match the doubled data: a row holding 30 and 12
            // becomes 60 and 24. Columns 2 and 3 keep their values.
            faces[i][0] = 2*faces[i][0];
            faces[i][1] = 2*faces[i][1];
        }

    }

    /**
     * Each face record is three ints and the first is skipped. Every face gets Scene.TRIANGLES as
     * its third input.
     */
    int [][] readFaces(Scanner sc){
        int fCount = sc.nextInt();
        int [][]  drawTable = new int[fCount][4];
        int [] vertexCounts = new int[fCount];
        int [] textures = new int[fCount];
        int [] drawModes = new int[fCount];
        // One-element array with a starting value of 0, passed to Scene.buildDrawTable so the
        // value can be changed in place.
        int []  cursor = {0};
        for (int i=0; i<fCount; i++){
            sc.nextInt();
            vertexCounts[i] = sc.nextInt();
            textures[i] = sc.nextInt();
            drawModes[i] = Scene.TRIANGLES;
        }
        Scene.buildDrawTable(drawTable, cursor, vertexCounts, textures, drawModes);
        return drawTable;
    }


    public void loadText(Context context, String fileName, float scale) {
        try
        {
            // Only the asset name has its spaces stripped; the binary copy's name below is derived
            // from the name as given.
            InputStream is = context.getAssets().open(MathUtils.stripSpaces(fileName));
            // Scanner parses floats with the default locale and throws unchecked exceptions on bad
            // or missing tokens, which the IOException catch does not handle.
            Scanner sc= new Scanner(is);
            int vCount;
            vCount = sc.nextInt();
            vertices = new float[vCount * 8];
            boundingBox = new BoundingBox(sc,  scale);
            faces = readFaces(sc);
            // position[3] stays 1 and texCoord stays zero for every vertex; only normal and
            // position[0..2] change per line.
            float []  position = {0.0f, 0.0f, 0.0f,1.0f};
            float []  normal = {0.0f, 0.0f, 0.0f};
            float []  texCoord = {0.0f, 0.0f, 0.0f};
            // Holds the write offset in a one-element array that is handed to appendVertexData for
            // every vertex.
            int []    writePos = {0};

            for (int i = 0; i < vCount; i++)
            {
                // Each vertex line holds six floats: three go to normal unscaled, then three go to position
                // scaled.
                normal[0] = sc.nextFloat();
                normal[1] = sc.nextFloat();
                normal[2] = sc.nextFloat();
                position[0] = scale * sc.nextFloat();
                position[1] = scale * sc.nextFloat();
                position[2] = scale * sc.nextFloat();
                MathUtils.appendVertexData(vertices, writePos, position, normal, texCoord);
            }
            sc.close();
        }
        catch(IOException err)
        {
            MathUtils.showToast("Error: gData::readTxtFile: could not load file <"+ fileName +">");
            // Returning here skips writing the binary copy.
            return;
        }
        String binFileName = MathUtils.binFileName(fileName, ".txt");
        // Positions were already multiplied by scale, and scale 1 writes them unchanged, so the
        // binary copy holds scaled values: 2.0 loaded with scale 0.5 is stored as 1.0.
        saveBinary(context,  binFileName, 1);
    }

    public boolean saveBinary(Context context, String fileName, float scale) {
        // Writes under the app's external files folder stlModels, creating it if needed; the
        // result of mkdirs is not checked.
        File  outputDirectory  = context.getExternalFilesDir("stlModels");
        outputDirectory.mkdirs();
        File outFile = new File(outputDirectory,fileName);
        try (FileOutputStream outf = new FileOutputStream(outFile);
             ObjectOutputStream os = new ObjectOutputStream(outf)) {
            int val;
            // This is the float count, not the vertex count, which matches loadBinary dividing by
            // 8.
            int vCount = vertices.length;
            os.writeInt(vCount);
            // A null boundingBox, as left by the blend or array constructors, throws here and the
            // method returns false.
            boundingBox.writeBinary(os);
            int facesCount = faces.length;
            os.writeInt(facesCount);
            for (int ii=0; ii< faces.length; ii++)
                for (int jj=0; jj<4; jj++){
                    val = faces[ii][jj];
                    os.writeInt(val);
                }
            int ii=0;
            for (int i=0; i < vCount/8; i++){
                // Positions are divided by scale so that loadBinary with the same scale restores
                // them; a scale of 0 gives infinities or NaN.
                float x = vertices[ii++]/scale;
                float y = vertices[ii++]/scale;
                float z = vertices[ii++]/scale;
                os.writeFloat(x);
                os.writeFloat(y);
                os.writeFloat(z);
                os.writeFloat(vertices[ii++]);
                os.writeFloat(vertices[ii++]);
                os.writeFloat(vertices[ii++]);
                os.writeFloat(vertices[ii++]);
                os.writeFloat(vertices[ii++]);
            }
            os.flush();
            os.close();
            outf.flush();
            outf.close();
        } catch(Exception e) {
            // Any exception, including one from the loops, shows a toast and returns false; the
            // file may already exist, partly written.
            MathUtils.showToast("Exception Data");
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
