package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.chart.ValueTable;

/**
 * Builds an arrow along y from a tail disc, a shaft, a disc under the head and a cone. update sets
 * its signed length; a negative length points it along -y.
 */
public class VectorModel extends Scene {
  float[] dims;
  float length;

  public VectorModel(String name,
                       Context context,
                       float scale,
                       float[] dims,
                       float[] origin,
                       SampleFunction motion,
                       String drawing,
                       float[] placement,
                       ValueTable[] tables) {
    super();
    init("gVector",
            name,
            context,
            scale,
            drawing,
            origin,
            motion,
            placement,
            "vectorDefault = %f",
            tables);

    this.dims = dims;
    length = dims[3];
    mesh = buildModel("modell0", scale, dims, length, origin, drawInfo);
  }

  /**
   * Called every frame by the owner's sample function, before the mesh is drawn.
   */
  public void update(float value) {
    length = value;
    mesh = buildModel("modell0", modelScale, dims, length, origin, drawInfo);
  }

  /**
   * dims holds the shaft radius, the head length, a segment count, truncated to int, and the
   * starting length. The head's radius is a third of its length. An arrow shorter than its head
   * gets a flattened head and no shaft, so the tip always sits at length times the scale. A
   * negative length builds the arrow turned half round z: the turns flip with it, so windings and
   * normals stay outward.
   */
  public MeshRenderer buildModel(String name, float expansionRate, float[] dims, float length, float[] ambientLight, int[] drawInfo) {
    int[] vertexCursor = {0};
    int [] markerCursor = { 0 };

    float radius = dims[0];
    float headRadius = dims[1] / 3f;
    int segments = (int) dims[2];
    int sign = length < 0 ? -1 : 1;
    float headLength = sign * Math.min( dims[1], Math.abs( length ) );
    float shaftLength = length - headLength;

    float[] vertices = null;
    int[][] markers = null;
    int vertexCount = 0;

    // The count, measure and draw passes replay the same calls, as in PencilModel.
    for ( int mode = 0; mode < PASS_COUNT; mode++ ){
      markerCursor[0] = 0;

      // Tail disc, facing away from the head
      drawCircle( mode, markerCursor, markers, vertexCursor, segments, vertices, ambientLight, -sign, sign, UV_LINEAR, new int[]{0}, expansionRate, 0, radius );

      // Shaft
      drawCylinder( mode, markerCursor, markers, vertexCursor, segments, vertices, ambientLight, sign, 1, UV_LINEAR, new int[]{0}, expansionRate, shaftLength, radius, radius );

      // Disc under the head, then the cone up to the tip
      float[] headBase = MathUtils.shiftY( ambientLight, expansionRate * shaftLength );
      drawCircle( mode, markerCursor, markers, vertexCursor, segments, vertices, headBase, -sign, sign, UV_LINEAR, new int[]{0}, expansionRate, 0, headRadius );
      drawCylinder( mode, markerCursor, markers, vertexCursor, segments, vertices, headBase, sign, 1, UV_LINEAR, new int[]{0}, expansionRate, headLength, headRadius, 0 );

      if ( mode == MODE_COUNT ){
        int markerCount = markerCursor[0];
        markers = new int[ markerCount ][ 4 ]; // Create the places to store vertex indices
      }

      // After all vertices are counted, allocate the array needed.
      if ( mode == MODE_MEASURE ){
        vertexCount = markerCursor[0];
        vertices = new float[ vertexCount * 8 ]; // Create the places to store the vertex data
      }

      // Set the bounding Box with a stride of 8 floats per vertex
      if ( mode == MODE_DRAW )
        boundingBox = new BoundingBox( vertices, vertexCount, 8 );

    }

    return new MeshRenderer( appContext, name, vertices, ambientLight, drawInfo, markers );
  }

}
