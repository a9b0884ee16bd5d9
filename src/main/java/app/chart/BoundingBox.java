/*
 * Stores an axis-aligned 3D box as per-axis minimum, maximum and extent, and derives the largest
 * absolute coordinate and the diagonal length from them. Every constructor except the binary one
 * ends in recompute, which keeps the derived values in step with the min and max values. extendBy
 * grows a box to enclose another box moved by an offset.
 */
package app.chart;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Scanner;

/************************************
 *      class boundingBox
 ************************************/
public class BoundingBox {
    /**
     * Row per axis (x, y, z); column 0 is the minimum, 1 the maximum and 2 the extent (max minus
     * min) set by recompute.
     */
    float[][] bounds = new float[3][3];
    float diagonal;
    /**
     * Largest absolute value among all six min and max coordinates; the binary constructor leaves
     * it at 0.
     */
    float maxAbs;

    public BoundingBox( ){
        reset();
        recompute();
    }
    /**
     * Reads the diagonal and then nine floats in the order writeBinary emits (min, max, extent per
     * axis), with no recompute; each failed read shows a toast and reading continues.
     */
    public BoundingBox(ObjectInputStream input){
        try {
            diagonal = input.readFloat();
        } catch(Exception e){
            MathUtils. showToast("error: gBorder::gBorder => <error reading inputStream>");
        }
        for( int iPlane = 0; iPlane<3; iPlane++){
            for( int iO = 0; iO<3; iO ++){
                try {
                    bounds[iPlane][iO] = input.readFloat();
                } catch(Exception e){
                    MathUtils. showToast("error: gBorder::gBorder => <error reading inputStream>");
                }
            }
        }
    }
    public BoundingBox(Scanner scanner, float factor ){
        loadFromScanner( scanner, factor);
    }
    public BoundingBox(float[] points){
        setFromArray( points);
    }
    /**
     * Treats points as nrPoints records of floatsPerPoint floats with x, y, z first, so with a
     * stride of 6 point 2 starts at index 12. With no points the reset sentinels remain, giving
     * extents of -200000.
     */
    public BoundingBox(float[] points, int nrPoints, int floatsPerPoint){
        reset();
        for (int iO = 0; iO < nrPoints; iO++) {
            int pointStart =  iO* floatsPerPoint;
            float x = points[pointStart+0];
            float y = points[pointStart+1];
            float z = points[pointStart+2];
            if( x < bounds[0][0]) bounds[0][0] = x;
            if( y < bounds[1][0])bounds[1][0] = y;
            if( z < bounds[2][0])bounds[2][0] = z;
            if( x > bounds[0][1])bounds[0][1] = x;
            if( y > bounds[1][1])bounds[1][1] = y;
            if( z > bounds[2][1])bounds[2][1] = z;
        }
        recompute( );
    }
    /**
     * Builds this box from the min/max array, then widens srcBox to cover it shifted by position;
     * this box is not changed.
     */
    public BoundingBox(float[] points, BoundingBox srcBox, float[] position){
        setFromArray( points);
        srcBox.extendBy(  this, position );
    }
    private void loadFromScanner(Scanner scanner, float factor) {
        // The scaled diagonal is read to keep the scanner in step, but recompute replaces it.
        diagonal = scanner.nextFloat() * factor;
        for( int plane = 0; plane < 3; plane++){
            bounds[plane][0] = scanner.nextFloat() * factor;
            bounds[plane][1] = scanner.nextFloat() * factor;
        }
        recompute();
    }
    /**
     * Expects points laid out as xmin, xmax, ymin, ymax, zmin, zmax.
     */
    private void setFromArray( float[] points){
        int vecAt = 0;
        for( int i=0; i< 3; i++, vecAt+=2){
            bounds[i][0] = points[vecAt];
            bounds[i][1] = points[vecAt+1];
        }
        recompute();
    }
    private void recompute() {
        for( int plane =0; plane< 3; plane++){
            bounds[plane][2] = bounds[plane][1]-bounds[plane][0];
            // A zero z extent becomes 0.00001 once the loop ends; a zero x or y extent stays zero.
            if( bounds[2][2] == 0.0f) {
                bounds[2][2] = 0.00001f;
            }
        }
        maxAbs = 0.0f;
        for( int plane = 0; plane<3; plane++){
            if( Math.abs(bounds[plane][0]) > maxAbs) maxAbs = Math.abs(bounds[plane][0]);
            if( Math.abs(bounds[plane][1]) > maxAbs) maxAbs = Math.abs(bounds[plane][1]);
        }
        // Square root of the sum of the squared extents; extents 3, 4 and 0 give 0.00001 for z and
        // a diagonal of about 5.
        diagonal = (float) Math.pow( Math.pow(bounds[0][2],2)+Math.pow(bounds[1][2],2)+Math.pow(bounds[2][2],2),0.5)  ;
    }
    private void reset() {
        for( int plane = 0; plane<3; plane++){
            // Sentinels chosen so the first point seen replaces both the min and the max on every
            // axis.
            bounds[plane][0] = 100000f;
            bounds[plane][1] = -100000f;
        }
        diagonal = 0f;
        maxAbs = 1f;
    }
    public float getDiagonal() {
        return diagonal;}

    /**
     * Adds position per axis to the other box's bounds before comparing, so the other box is
     * treated as if moved by that offset.
     */
    public void extendBy(BoundingBox other, float[] position){
        for( int plane = 0; plane<3; plane++){
            if( other.bounds[plane][0] + position[plane] < bounds[plane][0]) {
                bounds[plane][0] = other.bounds[plane][0] + position[plane];
            }
            if( other.bounds[plane][1] + position[plane] > bounds[plane][1]) {
                bounds[plane][1] = other.bounds[plane][1] + position[plane];
            }
        }
        recompute();
    }

    /**
     * Writes ten floats in the order the stream constructor reads them; maxAbs is not written.
     */
    public void writeBinary(ObjectOutputStream output) {
        try {
            output.writeFloat(diagonal);
        } catch(Exception e){
            e.printStackTrace();
            MathUtils. showToast("error: gBorder::saveAsBin => <error>");
        }
        for( int plane = 0; plane< 3; plane++){
            for( int i = 0; i< 3; i++){
                try {
                    output.writeFloat( bounds[plane][i]);
                } catch(Exception e){
                    e.printStackTrace();
                    MathUtils. showToast("error: gBorder::saveAsBin => <error>");
                }}
        }
    }
}
