/*
 * Computes the point fan for an arc mesh: resolution wedges around a full circle, each a center
 * point followed by segments + 1 rim points.
 */
package app.jalvalio;

import app.chart.MathUtils;

public class ArcMesh  extends Scene {

  public static float[][] buildArcPoints(float[] params) {
    float radius = params[0] * 0.5f;
    int resolution = (int) params[1]; // Number of wedges
    int segments   = (int) params[2]; // Number of segments in each wedge
    float arcStart = params[3];

    float[][] vertices = new float[(segments + 2) * resolution][3];

    float totalWidth = MathUtils.TWO_PI / resolution;
    float segmentAngle = totalWidth / segments;

    int vertexCount = 0;
    for (int i = 0; i < resolution; i++) {
      // With resolution 4 and segments 2 this yields 16 rows; sine gives x and cosine y, so angle
      // 0 points along +y, and arcStart is counted in wedge widths.
      float angle = (arcStart + i) * totalWidth;
      vertices[vertexCount++] = new float[]{0, 0, 0};

      for (int j = 0; j <= segments; j++) {
        vertices[vertexCount++] = new float[]{
                sine(angle + j * segmentAngle) * radius,
                cosine(angle + j * segmentAngle) * radius,
                0};
      }
    }

    return vertices;
  }
}
