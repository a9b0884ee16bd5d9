/*
 * Gathers static helpers for an Android chart and 3D view: clamping and range tests, interpolation
 * and snapping, parsing of slash-separated number lists, angle maths, GL projection and uniform
 * helpers, and UI helpers for toasts, text views, paints and edit bars. Vertex builders share one
 * layout of 8 floats per vertex (position, normal or direction, texture u/v) and advance a
 * caller-owned one-element int array as the write cursor, so consecutive calls append without
 * returning positions. `appContext` must be set before `showToast` or any method that may toast,
 * and `markStart` must run before `markEnd` for `elapsedTime` to hold a duration in milliseconds.
 */
package app.chart;

import android.content.Context;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.jalvalio.Scene;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MathUtils{
	/**
	 * Shared context for every toast; it must be assigned before `showToast`, `parseTextTokens`,
	 * `logElapsed` or the text-view formatters run.
	 */
	public static Context appContext;
	static public float omega=1;
	static public float PI=(float) Math.PI;
	static public float TWO_PI=(float) Math.PI*2;
	/**
	 * Set by `markStart` and read by `markEnd`; both values are in milliseconds from
	 * `System.currentTimeMillis`.
	 */
	public static long startTime;
	public static long elapsedTime;
	public static int [] pairZeroOne={0,1};
	public static int [] pairZeroTwo={0,2};
	public static int [] pairTwoOne={2,1};
	/**
	 * Squares of 0 to 20, indexed by the base; `squareOf` reads it before falling back to a loop.
	 */
	public static final int [] squareTable={0,1,4,9,16,25,36,49,64,81,100,121,144,169,196,225,256,289,324,361,400};
	public static int SHADER_TEXTURED=0;
	public static int SHADER_COLORED=1;
	public static int SHADER_LINES=2;
	public static Tween defaultCurve=new Tween(new float[]{0}, new float[]{1},100,"F1");

	/**
	 * Argument order is min, value, max; for example `clampFloat(0, 1.3f, 1)` returns 1.
	 */
	public static float clampFloat(float min, float input,float max) {
		if (input<min) {
			return min;
		}
		if (input>max) {
			return max;
		}
		return input;
	}
	public static int clampInt(int min, int input,int max) {
		if (input<min) {
			return min;
		}
		if (input>max) {
			return max;
		}
		return input;
	}
	public static boolean isDisabled() {
		return false;
	}
	/**
	 * true if value lies between bound1 and bound2, in either order
	 */
	public static boolean   inBetween(float bound1, float value, float bound2) {
		float tmp=0;
		if (!(bound1>bound2)) {
			tmp=bound2;
			bound2=bound1;
			bound1=tmp;
		}
		// After the swap `bound1` is the larger bound, so both ends count as inside.
		if (value>bound1) {
			return false;
		}
		return value>=bound2;
	}
	/**
	 * Each path becomes one entry named after its text past the last '/', so two inputs with the
	 * same file name give entries with the same name. Any exception ends the loop, is only
	 * printed, and the method returns normally.
	 */
	public static void zipFiles(String[] sections, String outputName) {
		int BUFFER = 10000000;
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(outputName);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < sections.length; i++) {
				Log.v("Compress", "Adding: " + sections[i]);
				FileInputStream fi = new FileInputStream(sections[i]);
				origin = new BufferedInputStream(fi, BUFFER);
				// `lastIndexOf` returns -1 when there is no '/', so the whole path is used as the
				// entry name.
				ZipEntry entry = new ZipEntry(sections[i].substring(sections[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static boolean inRect(float minX, float maxX, float axisX, float minY, float maxY, float axisY) {
		// Both axis tests are inclusive at the limits, as `inRange` is.
		if (inRange(minX, maxX, axisX)) {
			if (inRange(minY, maxY, axisY)) {
				return true;
			}
		}
		return false;
	}
	public static float[] arraySum(float[] array1, float[] array2) {
		// The result length comes from `array1`; `array2` must be at least as long.
		float[] sumArray=new float[array1.length];
		for (int n=0;n<sumArray.length;++n) {
			sumArray[n]=array1[n]+array2[n];
		}
		return sumArray;
	}
	static public float triangleWave(float percentage) {
		// Maps 0 to 1, 0.25 to 0.5, 0.5 to 0 and 1 back to 1, so values fall and then rise over
		// one period.
		return clampFloat(0 , Math.abs(1 - percentage * 2), 1);
	}
	static public float randomRange(float min,float max) {
		return min+(max-min) * (float) Math.random();
	}
	public static int randomInt(int min, int max) {
		// Rounding the scaled value makes both `min` and `max` reachable; for example, (0, 2)
		// returns 0, 1 or 2.
		return min+(int)Math.round((double)(max-min)*Math.random());
	}
	static private float[] circlePoint(float circleSize, float arg) {
		// Centred at (0.5, 0.5) with radius `circleSize/2`; sine drives x and cosine drives y, so
		// angle 0 with size 1 gives (0.5, 1) and angle PI/2 gives (1, 0.5).
		return new float[]{0.5f+circleSize/2*(float)Math.sin((double)arg),0.5f+circleSize/2*(float)Math.cos((double)arg)};
	}
	static public boolean containsString(String element, String[] list) {
		for (int n=0;n<list.length;++n) {
			if (list[n].equals(element)) {
				return true;
			}
		}
		return false;
	}

	public static void markStart() {
		startTime = System.currentTimeMillis();
	}

	public static boolean arraysApproxEqual(float[] matA,
			float[] matB) {
		// Only `matA.length` entries are compared, so `matB` must be at least as long; each pair
		// may differ by at most 1E-4.
		for (int i=0; i<matA.length; ++i) {
			if (absValue(matA[i]-matB[i])>1E-4f) {
				return false;
			}
		}
		return true;
	}

	public static int[][] copyIntMatrix(int[][] ints) {
		// Every row copies `ints[0].length` columns, so the matrix needs at least one row and rows
		// of equal length.
		int[][] temp = new int[ints.length][ints[0].length];
		for(int i = 0; i < ints.length; i++){
			for(int j = 0; j < ints[0].length; j++){
				temp[i][j] = ints[i][j];
			}
		}
		return temp;
	}

	public static boolean inRange(float min,float max,float value) {
		if (value<min) {
			return false;
		}
		if (value>max) {
			return false;
		}
		return true;
	}
	public static boolean inIndexRange(int index,int length) {
		if (index<0) {
			return false;
		}
		// True only for 0 <= index < length; with length 0 every index is rejected.
		if (index<length) {
			return true;
		}
		return false;
	}
	/**
	 * Recovers X, Y and Z angles in degrees, which `Matrix.rotateM` applies in that order, from a
	 * column-major 4x4 matrix and writes them at `iStart`. For that product, entry 8 holds sin(y),
	 * entry 9 holds -sin(x)cos(y) and entry 4 holds -sin(z)cos(y). It returns false and leaves
	 * zeros when sin(y) is at ±1 or no candidate rebuilds the matrix.
	 */
	public static boolean findRotationAngles(float[] matrix,int iStart
			,float[] eulerAngles) {
		eulerAngles[iStart+0]=0;
		eulerAngles[iStart+1]=0;
		eulerAngles[iStart+2]=0;
		float	sinY,sinXCosY,sinZCosY;
		sinY=matrix[8];
		sinXCosY=-matrix[9];
		sinZCosY=-matrix[4];
		if (sinY>=1) {
			return false;
		}
		if (sinY<=-1) {
			return false;
		}			
		// Both arcsine branches are kept because sin(y) alone cannot tell y from PI - y.
		float[] yCandidates={arcSin(sinY),PI-arcSin(sinY)};
		if (cosine(yCandidates[0]) == 0) {
			return false;
		}
		if (cosine(yCandidates[1]) == 0) {
			return false;
		}
		// For each y branch, x and z also get their arcsine and PI-minus pair, which gives 4 x, 2
		// y and 4 z candidates, or 32 combinations in all.
		float[] xCandidates={arcSin(sinXCosY/cosine(yCandidates[0])),arcSin(sinXCosY/cosine(yCandidates[1]))
				,PI-arcSin(sinXCosY/cosine(yCandidates[0])),PI-arcSin(sinXCosY/cosine(yCandidates[1]))};
		float[] zCandidates={arcSin(sinZCosY/cosine(yCandidates[0])),arcSin(sinZCosY/cosine(yCandidates[1]))
				,PI-arcSin(sinZCosY/cosine(yCandidates[0])),PI-arcSin(sinZCosY/cosine(yCandidates[1]))};

		float[] testMat=new float[16];
		float convDeg=180/PI;
		for (final float sx:xCandidates) {
			for (final float sy:yCandidates) {
				for (final float sz:zCandidates) {	
					Matrix.setIdentityM(testMat,0);
					Matrix.rotateM(testMat,0 ,sx*convDeg, 1, 0, 0);
					Matrix.rotateM(testMat,0 ,sy*convDeg, 0, 1, 0);
					Matrix.rotateM(testMat,0 ,sz*convDeg, 0, 0, 1);
					// The first combination whose rebuilt matrix matches all 16 entries within
					// 1E-4 wins; the output is converted from radians to degrees.
					if (arraysApproxEqual(matrix,testMat)) {
						eulerAngles[iStart+0]=sx*convDeg;
						eulerAngles[iStart+1]=sy*convDeg;
						eulerAngles[iStart+2]=sz*convDeg;
						return true;
					}
				}
			}
		}
		eulerAngles[iStart+0]=0;
		eulerAngles[iStart+1]=0;
		eulerAngles[iStart+2]=0;
		return false;
	}
	public static float minFloat(float a, float b) {
		if (a<b) {
			return a;
		}
		// On a tie `b` is returned, which has the same value.
		return b;
	}
	public static float arcSin(float y) {
		return (float) Math.asin(y);
	}
	public static int minInt(int a, int b) {
		if (a<b) {
			return a;
		}
		return b;
	}
	public static float[] cloneFloats(float[] values) {
		float[] rVal=new float[values.length];
		for (int n=0;n<values.length;++n) {
			rVal[n]=values[n];
		}
		return rVal;
	}
	public static String[] cloneStrings(String[] values) {
		String[] rVal=new String[values.length];
		for (int n=0;n<values.length;++n) {
			// Each element gets its own new String object holding the same characters.
			rVal[n]=new String(values[n]);
		}
		return rVal;
	}
	public static float[] vectorizeSphericalConstructor(float beta, float alpha) {
		// Converts spherical angles in radians to a homogeneous point: `beta` is measured from the
		// +y axis and `alpha` turns around it, with w fixed at 1. For example beta=PI/2, alpha=0
		// gives about (0, 0, 1, 1).
		return new float[]{(float)Math.sin(alpha)*(float)Math.sin(beta),cosine(beta),(float)Math.cos(alpha)*(float)Math.sin(beta),1f};
	}
	public static float tanMinusX(float x) {
		// `solveTangentEquation` finds the x at which this value equals its argument.
		return (float) Math.tan(x)-x;
	}
	public static float lerpCentered(float input, float value1,float value2) {
		// The input is centred at zero: -0.5 yields `value1`, 0.5 yields `value2`, and 0 gives the
		// midpoint.
		return value1+(value2-value1)*(input+0.5f);
	}
	public static float max(float a, float b) {
		if (a>b) {
			return a;
		}
		return b;	
	}
	public static int lerpIntClamped(float input, int min,int max) {
		// Same centred mapping as `lerp`, cast toward zero and then clamped; for example input 0
		// with 2..7 gives (int)(5*0.5)+2 = 4.
		int value=(int)((max-min)*(input+0.5f))+min;
		if (value<min) {
			value=min;
		}
		if (value>max) {
			value=max;
		}
		return value;
	}
	public static float distanceOfPoints(float[] f) {
		// The array is read as {x1, y1, x2, y2}.
		return distance2D(f[0],f[1],f[2],f[3]);
	}
	static boolean  containsInt(int value,int[] values) {
		for (int n=0;n<values.length;++n) {
			if (values[n]==value) {
				return true;
			}
		}
		return false;
	}
	public static String[] parseTextTokens(String text) {
		String sText=LabelTable.lookup(text);
		// The looked-up text should hold six '#' fields. The toast does not stop the method:
		// missing fields become empty and fields past six are dropped. The result puts the
		// trimmed key first, then the six fields.
		String[] sValues=sText.split("#");
		if (sValues.length!=6) {
			showToast("error: parseText -> to less tokens");
			String[] fields={"","","","","",""};
			System.arraycopy(sValues,0,fields,0,Math.min(6,sValues.length));
			sValues=fields;
		}
		for (int n=0;n<sValues.length;++n) {
			sValues[n]=sValues[n].trim();
		}
		String[] tmp=new String[7];
		tmp[0]=text.trim();
		tmp[1]=sValues[0];
		tmp[2]=sValues[1];
		tmp[3]=sValues[2];
		tmp[4]=sValues[3];
		tmp[5]=sValues[4];
		tmp[6]=sValues[5];
		return tmp;
	}
	public static String currentDate() {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}
	public static boolean showToast(String string) {
		CharSequence text = string;
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(appContext, text, duration);
		toast.show();
		return true;
	}
	public static int[] parseIntList(String pattern) {
		// Spaces are removed before splitting, so " 1 / 2 " gives {1, 2}; an empty piece becomes
		// 0, and `split` drops trailing empty pieces.
		String [] tmp=stripSpaces(pattern).split("/"); 
		int[] rVal=new int[tmp.length];
		for (int i=0; i<rVal.length; ++i) {
			rVal[i]=parseIntOr(tmp[i],0);
		}
		return rVal;
	}
	/**
	 * Compares today's date with a "y/m/d" string field by field and returns true only when today
	 * is strictly later. For example, with equal years and today's month 3 against month 2, it
	 * returns true at the month step, while an equal date returns false. The string needs at least
	 * three '/' parts.
	 */
	public static boolean  isNewerVersion(String sDateOfNewVersion) {
		
		int[] newerDate=MathUtils.parseIntList(sDateOfNewVersion);
		int[] currentDate=MathUtils.currentDateParts();
		if (currentDate[0]>newerDate[0]) {
			return true;
		}
		if (currentDate[0]<newerDate[0]) {
			return false;
		}
		if (currentDate[1]>newerDate[1]) {
			return true;
		}
		if (currentDate[1]<newerDate[1]) {
			return false;
		}
		if (currentDate[2]>newerDate[2]) {
			return true;
		}
		if (currentDate[2]<newerDate[2]) {
			return false;
		}
		return false;
	}
	public static float cosine(float x) {
		return (float) Math.cos(x);
	}
	
	
	public static int[] currentDateParts() {
		// `currentDate` writes "yyyy/MM/dd", which matches the '/' separator that `parseIntList`
		// splits on.
		return parseIntList(currentDate());
	}
	private static float[] vectorizeCylindricalSemicircle(float height, float offset) {
		// The angle as a fraction of a full turn goes through `triangleWave`, so u is 1 at 0 and
		// at 2*PI and 0 at PI; v is the height.
		return new float[]{triangleWave(offset/TWO_PI),height};
	}

	/**
	 * maps an angle with the given mode; the angle is wrapped into [0, 2*PI]
	 */
	public static float[] polarPoint(int mode, float radius, float distance, float angle) {
		// A radius of zero or below, or a mode that matches neither constant, returns {0, 0}.
		if (radius>0) {
			while (angle<0) {
				angle+=TWO_PI;
			}
			while (angle>TWO_PI) {
				angle-=TWO_PI;
			}
			if (mode==Scene.UV_SPHERICAL) {
				// Distance over radius is the circle size: a point at the full radius touches the
				// unit square's edge, and at half the radius it reaches 0.25 from the centre.
				return circlePoint(distance/radius,angle);
			}
			if (mode==Scene.UV_LINEAR) {
				return vectorizeCylindricalSemicircle(distance/radius,angle);
			}
		}
		return new float[]{0,0};
	}

	public static float[] scaleVector(float curveScale, float[] points) {
		float[] scaledPoints=new float[points.length];
		for (int n=0;n<scaledPoints.length;++n) {
			scaledPoints[n]=points[n]*curveScale;
		}
		return scaledPoints;
		
	}
	public static float lerp(float value1, float input,float value2) {
		// Same centred mapping as `lerpCentered` with the arguments reordered: lerp(10, 0, 20) =
		// 15, lerp(10, -0.5, 20) = 10.
		return value1+(value2-value1)*(input+0.5f);
	}
	public static float[] parseFloatList(String textValues) {
		// Same splitting rules as `parseIntList`; empty pieces become 0 and bad numbers throw from
		// `parseDecimal`.
		String[] sValues=stripSpaces(textValues).split("/");
		float[] fValues=new float[sValues.length];
		for (int n=0; n<fValues.length; ++n) {
			fValues[n]=parseFloatOr(sValues[n],0);
		}
		return fValues;
	}
	public static float[] multiplyByScalar(float n, float[] points) {
		float [] scaledPoints=new float[points.length];
		for (int i=0; i<scaledPoints.length; ++i) {
			scaledPoints[i]=points[i]*n;
		}
		return scaledPoints;
	}

	public static void  logElapsed() {
		// Shows the value from the last `markEnd`, in milliseconds.
		MathUtils.showToast("time = "+elapsedTime);
	}
	public static float distance2D(float x1, float y1, float x2, float y2) {
		return (float) Math.pow(Math.pow(x2-x1, 2)+Math.pow(y2-y1, 2), 0.5);
	}

	/**
	 * extends the line from (x1,y1) to (x2,y2) backwards by startFactor
	 * and forwards by endFactor of its length
	 */
	public static float[] expandRect(float x1, float y1, float x2, float y2, float startFactor, float endFactor) {
		float dx=x2-x1;
		float dy=y2-y1;
		// For example (0,0)-(2,0) with startFactor 0.5 and endFactor 0.25 gives {-1, 0, 2.5, 0}.
		return new float[]{x1-startFactor*dx, y1-startFactor*dy, x2+dx*endFactor, y2+endFactor*dy};
	}

	/**
	 * Sends the first three components of one row plus `w` as a vec4; an index below 0 or past the
	 * last row falls back to row 0. Like any GLES20 call, it needs the GL context current on this
	 * thread and the target program in use.
	 */
	public static void uploadUniformVec4(int nUniform, float[][] viewDirection, int i, float w) {
		int nView=i;
		if (nView<0) {
			nView=0;
		}
		if (nView>=viewDirection.length) {
			nView=0;
		}
		GLES20.glUniform4f(nUniform,viewDirection[nView][0],viewDirection[nView][1],viewDirection[nView][2],w);
	}

	public static float divideOr(float nominator, float denominator,
			float valueSwap) {
		// Only an exact zero is replaced: divideOr(6, 0, 2) = 3, while a tiny nonzero denominator
		// is used as given.
		if (denominator==0) {
			denominator=valueSwap;
		}
		return nominator/denominator;
	}

	public static void markEnd() {
		long currentTime = System.currentTimeMillis();
		elapsedTime=currentTime-startTime;	
	}

	/**
	 * Writes one 8-float vertex with the given position, a zero normal and zero texture
	 * coordinates, and advances the shared cursor by 8.
	 */
	static public void appendVertexPosition(float[] vertexBuffer, int[] iWrite,
			float[] axis) {
		for (int n=0; n<3; ++n) {
			vertexBuffer[iWrite[0]++]=axis[n];
		}
		for (int n=0; n<3; ++n) {
			vertexBuffer[iWrite[0]++]=0;//normal
		}
		for (int n=0; n<2; ++n) {
			vertexBuffer[iWrite[0]++]=0;//texture coordinates
		}
	}

	public static float solveTangentEquation(float range) {
		// f(x) = tan(x) - x - c = 0
		// 1. x(0) := (3c)^(1/3) - 0.4*c
		// 2. x(n+1) := x(n) + (c - tan(x(n)) + x(n)) / (tan(x(n))^2)
		double c=range;
		// The derivative of tan(x) - x is tan(x)^2, so the loop is Newton's method from this start
		// value, run for exactly two steps.
		float result=(float) Math.pow(3*c,(double)1/3)-range*0.4f;
		for (int i=0; i<2; i++) {
			double x=result;
			double step=(c-Math.tan(x)+x)/ (Math.pow(Math.tan(x), 2));
			result=(float) (x+step);
		}
		return result;
	}

	public static float snapInterpolated(float timePressed,
			float percentage,float timeClosed, float[] snap, float proximity) {
		// `percentage` is centred, so -0.5 starts at `timePressed` and 0.5 at `timeClosed` before
		// snapping.
		return snapToNearest(lerp(timePressed,percentage,timeClosed),snap,proximity);
	}

	public static float snapToNearest(float force, float[] snap,
			float proximity) {

		// `proximity` is a fraction of the span from the first to the last snap value. With snap
		// {0, 0.5, 1} and 0.1, a force of 0.47 becomes 0.5, while 0.3 is returned unchanged. The
		// array must not be empty.
		proximity*=snap[snap.length-1]-snap[0];
		// The first match in array order is returned, not necessarily the nearest.
		for (int n=0;n<snap.length;++n) {
			if (MathUtils.absValue(snap[n]-force)<proximity) {
				return snap[n];
			}
		}
		return force;
	}

	/**
	 * Copies the first `halveRows` rows of 8 floats in reverse order into the next `halveRows`
	 * rows; with 2 rows, row 1 goes to row 2 and row 0 to row 3. The position component at
	 * `symmetry` and the normal component 3 slots later are negated, which mirrors the shape
	 * across that axis. `cPos` must hold 16*halveRows floats.
	 */
	public static void mirrorRows(float[] cPos, int halveRows,int symmetry) {
	int iWrite=halveRows*8;
	for (int iRow=halveRows-1; iRow>-1;--iRow) {
		for (int n=0; n<8; ++n) {
			float value=cPos[iRow*8+n];
			if (n==(symmetry)) {
				value=-value;
			}
			if (n==(symmetry+3)) {
				value=-value;
			}
			cPos[iWrite++]=value;
		}
	}
}

	/**
	 * parses "a/b/c" into floats, using defaults for empty entries;
	 * if the count differs from defaults, the last value is taken from defaults
	 */
	public static float[] parsePoint(String strPos, float[] defaults) {
		String []sPoints=stripSpaces(strPos). split("/");
		int nValues=defaults.length;
		float[] fRet=new float[nValues];
		for (int n=0;n<Math.min(sPoints.length,nValues);++n) {
			fRet[n]=parseFloatOr(sPoints[n], defaults[n]);
		}
		if (nValues!=sPoints.length) {
			// For example defaults {0,0,1} with "2/3" first gives {2,3,0}, and the count mismatch
			// then restores 1 at the end; "2/3/4/5" also ends as {2,3,1}.
			fRet[nValues-1]=defaults[nValues-1];
		}
		return fRet;
	}

	static public void scaleOffsetComponents(float[] vertexBuffer,int halveRows,
			float offset,float scale,int symmetry) {
	int iRead;
	for (int iStartRow=0; iStartRow<halveRows;++iStartRow) {
		// Row 2h-1 down to row h, which is the half `mirrorRows` wrote, so only mirrored vertices
		// are changed.
		iRead=(halveRows*2-iStartRow-1)*8;
		// The scale is applied before the offset, so each value becomes v*scale + offset.
		vertexBuffer[iRead+symmetry]*=scale;
		vertexBuffer[iRead+symmetry]+=offset;
	}
}

	static public float[] copyFloats(float[] data) {
		float [] rData=new float[data.length];
		for (int n=0;n<rData.length;++n) {
			rData[n]=data[n];
		}
		return rData;
	}

	/**
	 * Writes one 8-float vertex in the same layout as `appendVertex`, but without the bounds check
	 * or position offset, and advances `posWrite[0]` by 8.
	 */
	public static void appendVertexData(float[] vertexBuffer,int[] posWrite,
			float[] pos,float[] normal,float[] texCoords) {
		for (int n=0; n<3; ++n) {
			vertexBuffer[posWrite[0]++]=pos[n];//position
		}
		for (int n=0; n<3; ++n) {
			vertexBuffer[posWrite[0]++]=normal[n];//normal
		}		
		for (int n=0; n<2; ++n) {
			vertexBuffer[posWrite[0]++]=texCoords[n];//texture coordinates
		}
	}
	public static String[] splitMemberSpec(String  strElement,
			String sTokenDefault,String sExportDefault) {
		// Every occurrence of the default token and of both parentheses is removed before
		// splitting, so "(a#b)" gives {a, b}.
		strElement=strElement.replace(sTokenDefault,"");
		strElement=strElement.replace("(","");
		strElement=strElement.replace(")","");
		String[] sCode=strElement.split("#");
		// Text without '#', or with only an empty trailing part such as "a#", is paired with the
		// export default.
		if (sCode.length==1) {
			return new String[]{sCode[0],sExportDefault};
		}
		return sCode;
	}
	public static float[] multiplyArrays(float [] a, float[] b) {
		// The size comes from `a`; `b` must be at least as long.
		int size=a.length;
		float[] rVal=new float[size];
		for (int n=0; n<size; ++n) {
			rVal[n]=a[n]*b[n];
		}
		return rVal;
	}
	public static void setColumnWhereNear(float threshold, float[][] vec,float value,float epsilon) {
		for (int n=0;n<vec.length;++n) {
			// Rows whose second value lies within `epsilon` of `threshold`, inclusive, get their
			// first value set; others are left alone.
			if (absValue(threshold-vec[n][1])>epsilon) {
				continue;
			}
			vec[n][0]=value;
		}
	}
	public static String stripSpaces(String pattern) {
		return pattern.replace(" ","");
	}
	public static String[] stripSpacesAll(String[] sElements) {
		String[] sOut=new String[sElements.length];
		for (int n=0;n<sElements.length;++n) {
			sOut[n]=stripSpaces(sElements[n]);
		}
		return sOut;
	}
	public static int squareOf(int n) {
		if (n<squareTable.length) {
			return squareTable[n];
		}
		// sum of the first n odd numbers
		int square=0;
		// For example n=21 adds 1+3+...+41 = 441.
		for (int i=1;i<=n;++i) {
			square+=i*2-1;
		}
		return square;
	}
	/**
	 * Builds a random order of 0 to size-1 by redrawing each value until it is not yet in the
	 * array. Every slot starts at -1 and `y` starts at -1, so the loop draws at least once before
	 * each slot is filled. Size 0 returns an empty array.
	 */
	public static int[] randomPermutation(int size) {
		int[] rand=new int[size];
		for (int n=0;n<size;++n) {
			rand[n]=-1;
		}
		int y=-1;
		for (int n=0;n<size;++n) {
			while ((containsInt(y,rand))) {
				y=randomInt(0,size-1);
			}
			rand[n]=y;
		}
		return rand;
	}
	/**
	 * chain of segments {x0, y0, x1, y1} with random heights
	 */
	public static float[][] randomRows(int count) {
		// Returns count+1 segments, and each starts where the previous one ended. For count 1: {0,
		// 0.5, 1, r1} and {1, r1, 2, r2}, with each r in [0, 1).
		float[][] segments=new float[count+1][];
		float x=0;
		float y=0.5f;
		for (int n=0;n<=count;++n) {
			float[] segment=new float[4];
			segment[0]=x;
			segment[1]=y;
			x=segment[2]=n+1;
			y=segment[3]=(float)Math.random();
			segments[n]=segment;
		}
		return segments;
	}
	/**
	 * Fills a column-major perspective matrix from a vertical field of view in degrees, near and
	 * far distances and the width/height ratio. A 90-degree angle gives scale 1, so x is scaled by
	 * 1/camRatio. Entry 11 set to -1 makes w equal -z for the perspective divide.
	 */
	public static void setPerspectiveMatrix(float[] frustumM,
			float camAngle, float cameraNear, float cameraFar,
			float camRatio) {
		final float scale2 = (float) (1.0f / (Math.tan(camAngle * PI / 180.0f / 2.0f)));
		frustumM[0] = scale2 / camRatio;
		frustumM[1] = 0.0f;
		frustumM[2] = 0.0f;
		frustumM[3] = 0.0f;
		frustumM[4] = 0.0f;
		frustumM[5] = scale2;
		frustumM[6] = 0.0f;
		frustumM[7] = 0.0f; 
		frustumM[8] = 0.0f;
		frustumM[9] = 0.0f;
		frustumM[10] = -((cameraFar + cameraNear) / (cameraFar - cameraNear));
		frustumM[11] = -1.0f;
		frustumM[12] = 0.0f;
		frustumM[13] = 0.0f;
		frustumM[14] = -((2.0f * cameraFar * cameraNear) / (cameraFar - cameraNear));
		frustumM[15] = 0.0f;
	}
	
	public static int appendVertexFromCurve(float[] vertexBuffer,int[] iWrite, float[] offset, float[] vector,
			float[] offsetXY,BoundingBox b,int[]axesScale) {		
		// Texture u and v are the vertex's position on two chosen axes, normalised to the box
		// range with [0] as minimum and [1] as maximum; for example a range of 0..4 and a
		// coordinate of 1 give 0.25.
		float[][] ranges=b.bounds;
		return appendVertex(vertexBuffer,iWrite,offset,vector,offsetXY
				,(offset[axesScale[0]]+offsetXY[axesScale[0]]-ranges[axesScale[0]][0])
					/(ranges[axesScale[0]][1]-ranges[axesScale[0]][0])
				,(offset[axesScale[1]]+offsetXY[axesScale[1]]-ranges[axesScale[1]][0])
					/(ranges[axesScale[1]][1]-ranges[axesScale[1]][0])
				);
		
	}

	/**
	 * scales and offsets rectangles {x0, y0, x1, y1};
	 * x is scaled by scaleX divided by the number of rectangles.
	 */
	public static float[][] transformRects(float[][] points, 
			float offsetX,float scaleX,float offsetY,float scaleY) {
		int nValues=points.length;
		float[][] vValues=new float[nValues][4];
		// For example 4 rectangles with scaleX 2 give 0.5 per x unit, so the chart's total width
		// scales by `scaleX` whatever the count.
		float xScale=scaleX/nValues;
		int tData=0;
		for (tData=0; tData<nValues;++tData) {
			vValues[tData][0]=points[tData][0]*xScale+offsetX;
			vValues[tData][1]=points[tData][1]*scaleY+offsetY;
			vValues[tData][2]=points[tData][2]*xScale+offsetX;
			vValues[tData][3]=points[tData][3]*scaleY+offsetY;
		}
		return vValues;
	}

	public static int appendStripRange(float[] vertexBuffer,int[] iWrite,int startAt, int sweepValue,
			float[][] verticesPositions, float[][] verticesDirections, float[][] normals,
			float[] offset3dGraphCenter,BoundingBox b,int[] scaleAxes) {
		// The range is inclusive, and each step appends a vertex from the position curve and one
		// from the direction curve, giving 2*(sweepValue-startAt+1) vertices if space allows.
		for (int nHold=startAt; nHold<=sweepValue;++nHold) {
			int nDirection=nHold;
			// The last step reuses the previous normal, so `normals` needs only `sweepValue`
			// entries.
			if (nHold==sweepValue) {
				nDirection=nHold-1;
			}
			appendVertexFromCurve(vertexBuffer,iWrite,verticesPositions[nHold],normals[nDirection]
					,offset3dGraphCenter,b,scaleAxes);
			appendVertexFromCurve(vertexBuffer,iWrite,verticesDirections[nHold],normals[nDirection]
					,offset3dGraphCenter,b,scaleAxes);
		}
		return 1;
	}

	/**
	 * appends the original and the advanced vertex to vertexBuffer,
	 * in reverse order when factorUvNew is -1
	 */
	public static int appendPairedStrip(float[] offset,int factorUvNew,
			float[] vertexBuffer,int[] i,
			float[]positionOriginal,float[] positionAdvanced,
			float[]directionOriginal,float[] directionAdvanced,
			float uvOriginal[], float uvAdvanced[]) {
		if (factorUvNew==1) {
			appendVertex(vertexBuffer, i, positionOriginal, directionOriginal,
					offset, uvOriginal[0], uvOriginal[1]);
			appendVertex(vertexBuffer, i, positionAdvanced, directionAdvanced,
					offset, uvAdvanced[0], uvAdvanced[1]);
		} 
		// Any other factor appends nothing; the return value is 1 in every case.
		if (factorUvNew==-1) {
			appendVertex(vertexBuffer, i, positionAdvanced, directionAdvanced,
					offset, uvAdvanced[0], uvAdvanced[1]);
			appendVertex(vertexBuffer, i, positionOriginal, directionOriginal,
					offset, uvOriginal[0], uvOriginal[1]);
		}		
		return 1;
	}
	public static void formatTextViewsFloat(TextView[] gui,
			String format,float columnRange, String split) {
	int tGui=0;
	// A single float is formatted and then split with `split` as a regular expression.
	String sText=String.format(format,columnRange);
	String[] tText=sText.split(split);
	for (int n=0;n<tText.length;++n) {
		tText[n]=tText[n].trim();
	}
	// Text is set only with exactly 5 views and 5 or 6 pieces; a sixth piece is ignored, and any
	// other case shows a toast and leaves the views unchanged.
	if (gui.length!=5) {
		showToast("error: etc.format2TextView: [line.length != 4]");
	} else if (tText.length<5) {
		showToast("error: etc.format2TextView: [sValues.length <  4]");
	} else if (tText.length>6) {
		showToast("error: etc.format2TextView: [sValues.length >  5]");
	} else {
		for (tGui=0;tGui<gui.length;++tGui) {
			gui[tGui].setText(Html.fromHtml(tText[tGui]));
		}
	}
}
	public static int appendVertex(float[] vertexBuffer,int[] iWrite,float[] offsetPosition, float[] offsetDirection
			, float[] offset, float u, float v) {
		// Needs 8 free slots; otherwise nothing is written and the cursor stays put, yet 1 is
		// still returned, so callers cannot detect the skip.
		if (iWrite[0]+6+2>vertexBuffer.length) {
			return 1;//buffer too short
		}
		//position
		vertexBuffer[iWrite[0]++]=offsetPosition[0]+offset[0];
		vertexBuffer[iWrite[0]++]=offsetPosition[1]+offset[1];
		vertexBuffer[iWrite[0]++]=offsetPosition[2]+offset[2];
		//direction
		vertexBuffer[iWrite[0]++]=offsetDirection[0];
		vertexBuffer[iWrite[0]++]=offsetDirection[1];
		vertexBuffer[iWrite[0]++]=offsetDirection[2];
		//texture position
		vertexBuffer[iWrite[0]++]=u;
		// v is flipped so texture coordinates run from the bottom.
		vertexBuffer[iWrite[0]++]=1f-v;
		
		return 1;
	}
	public static int appendFanVertex(float[] offset, float[] vertexBuffer,int[] i, float[] offsetPos,float[] offsetDirXY,float[] points) {
		// The first two values of `points` become u and v.
		return appendVertex(vertexBuffer, i, offsetPos, offsetDirXY, offset, points[0], points[1]);
	}
	public static void setTextViewsFromSplit(TextView[] gui,String line,String split) {
		int tGui=0;
		String[] sValues=line.split(split);
		for (int n=0;n<sValues.length;++n) {
			sValues[n]=sValues[n].trim();
		}
		// Same checks as `formatTextViewsFloat`, applied to `line` split by the regular expression
		// `split`.
		if (gui.length!=5) {
			showToast("error: etc.format2TextView: [line.length != 4]");
		} else if (sValues.length<5) {
			showToast("error: etc.format2TextView: [sValues.length <  4]");
		} else if (sValues.length>6) {
			showToast("error: etc.format2TextView: [sValues.length >  5]");
		} else {
			for (tGui=0;tGui<gui.length;++tGui) {
				gui[tGui].setText(Html.fromHtml(sValues[tGui]));
			}
		}
	}
	public static String escapeHtml(String sOtherStrip) {
		// Lower- and upper-case umlauts and the sharp s become named HTML entities, and commas
		// become the numeric entity &#44;.
		sOtherStrip=sOtherStrip.replace("\u00fc","&uuml;");
		sOtherStrip=sOtherStrip.replace("\u00dc","&Uuml;");
		sOtherStrip=sOtherStrip.replace("\u00f6","&ouml;");
		sOtherStrip=sOtherStrip.replace("\u00d6","&Ouml;");
		sOtherStrip=sOtherStrip.replace("\u00e4","&auml;");
		sOtherStrip=sOtherStrip.replace("\u00c4","&Auml;");
		sOtherStrip=sOtherStrip.replace("\u00df","&szlig;");
		sOtherStrip=sOtherStrip.replace(",","&#44;");
		return sOtherStrip;
	}
	public static TableBar createEditBar(Context context, ChartView[] styles, String[] texts,
			String[] tags, TableBar.ItemListener listener, int maxHeight) {
		// Each label gets an equal weight of 1/n, which sums to the weight sum set below; every
		// label is created through `styles[0]`, and `texts` and `tags` are parallel arrays.
		TableBar bar=new TableBar(context,-1,"editBar2");
		float weight=1f/texts.length;
		for (int n=0;n<texts.length;++n) {
			TextView view=styles[0].createLabel(texts[n],tags[n]);
			// -1 leaves the view's height unlimited.
			if (maxHeight!=-1) {
				view.setMaxHeight(maxHeight);
			}
			bar.addTextView(view,weight,true,listener);
		}
		bar.setWeightSum(1f);
		return bar;
	}
	static public float[] shiftY(float[] v, float yOffset) {
		// Only the first six values are kept and only index 1 moves; `v` must have at least six
		// entries.
		return new float[]{v[0],v[1]+yOffset,v[2],v[3],v[4],v[5]};
	}
	public static float absValue(float a) {
		return Math.abs(a);
	}
	public static String lastSegment(String sFullyQualifiedPath) {
		// get last name in string after '/'
		String[] sNamePath=sFullyQualifiedPath.split("/");
		// `split` drops trailing empty pieces, so "a/b/" gives "b".
		return sNamePath[sNamePath.length-1];
	}
	public static String binFileName(String path, String extension) {
		String[] sNamePath=path.split("/");
		// Every occurrence of `extension` in the file name is replaced: "dir/model.obj" with
		// ".obj" gives "model.bin".
		return sNamePath[sNamePath.length-1].replace(extension,".bin");
	}
	public static float parseDecimal(String string) {
		// Text that is not a number throws `NumberFormatException`; the double is then narrowed to
		// float.
		return Double.valueOf(string).floatValue();
	}
	public static Paint createPaint(int color,int thickness) {
		Paint paint=new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(0);
		paint.setStrokeWidth(thickness);
		// `setColor` sets alpha from the colour too, so it overrides the `setAlpha(0)` above
		// because it runs later.
		paint.setColor(color);//value color
		return paint;
	}
	/**
	 * Returns the counterclockwise angle from +x in [0, 2*PI]; (0, -1) gives 3*PI/2 and the zero
	 * vector gives 0.
	 */
	public static float vectorAngle(float x, float y) {
		float length=(float) Math.sqrt(Math.pow(x,2)+Math.pow(y,2));
		float angle;
		if (length==0) {
			return 0;
		}
		if (y>=0) {
			angle=(float) Math.acos(x/length);
			return angle;
		}
		return (float) (TWO_PI-Math.acos(x/length));
	}
	static boolean containsString(String[] displayOrder,String name) {
		for (int n=0;n<displayOrder.length;++n) {
			if (displayOrder[n].equals(name)) {
				return true;
			}
		}
		return false;
	}
	public static float parseFloatOr(String s,float valueOtherwise) {
		s=stripSpaces(s);
		if (s.equals(null)) {
			return valueOtherwise;	
		}
		// Spaces were removed above, so text made only of spaces also gets the fallback.
		if (s.equals("")) {
			return valueOtherwise;
		}
		return parseDecimal(s);
	}
	public static int parseIntOr(String s,int valueOtherwise) {
		s=stripSpaces(s);
		if (s.equals(null)) {
			return valueOtherwise;	
		}
		if (s.equals("")) {
			return valueOtherwise;
		}
		// The cast truncates toward zero: "2.7" gives 2 and "-2.7" gives -2.
		return (int) parseDecimal(s);
	}

}
