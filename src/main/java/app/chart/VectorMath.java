/*
 * Static 3-D vector helpers on float arrays that read x, y, z at indices 0–2 and return
 * four-element results with w set to 1.
 */
package app.chart;

public class VectorMath {
	
	public static float[] normalize(float[] v, float m) {
		float length= (float) Math.pow(Math.pow(v[0], 2) + Math.pow(v[1], 2) + Math.pow(v[2], 2),0.5);
		// A zero-length vector yields the x axis instead of dividing by zero.
		if(length<=0)    return new float[]  {1, 0, 0, 1};
		return new float[] {m * v[0]/length, m * v[1]/length, m * v[2]/length, 1};
	}
	public static float[] cross(float[] v1, float[] v2) {
		return new float[] {v1[1]*v2[2] - v1[2]*v2[1],
				v1[2]*v2[0] - v1[0]*v2[2],
				v1[0]*v2[1] - v1[1]*v2[0],
				1};
	}
	/**
	 * Crossing the triangle normal with edge v2−v3 gives an in-plane vector perpendicular to that
	 * edge.
	 */
	public static float[] planeNormal(float[] v1, float[] v2, float[] v3, float m) {
		float[] v= triangleNormal(v1, v2, v3, 1);
		float[] a= VectorMath.subtract(v2,v3);
		float[] p= cross(v,a);
		return normalize(p,m);
	}
	public static float[] subtract(float[] v1, float[] v2) {
		return new float[] { v1[0]-v2[0], v1[1]-v2[1], v1[2]-v2[2], 1};
	}
	public static float[] triangleNormal(float[] v1, float[] v2, float[] v3, float m) {
		return normalize(cross(subtract(v2,v1), subtract(v3,v1)),m);

	}
}
