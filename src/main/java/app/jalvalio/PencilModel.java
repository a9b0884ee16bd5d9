/*
 * Builds a pencil-shaped mesh along the Y axis from a start circle, three cylinder sections and a
 * closing circle. Each piece is placed by shifting ambientLight along Y by expansionRate times its
 * distance. buildModel uses the shared pass loop: each pass issues the same five draw calls, the
 * counting passes size markers and vertices, and a later pass fills them and sets the bounding box
 * from 8-float vertices.
 */
package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.chart.ValueTable;

public class PencilModel extends Scene {

  public PencilModel(String name,
                       Context context,
                       float expansionFactor,
                       float[] anchorPoint,
                       float[] ambientLight,
                       SampleFunction colorFunction,
                       String tableColumns,
                       float[] tableValues) {
    super();
    String styleLabel = name;
    Context appCtx = context;
    float expansion = expansionFactor;
    String fmtTemplate = tableColumns;
    float[] lightDir = ambientLight;
    ValueTable[] symbolLayers = layers;

    init("gPencil",
            styleLabel,
            appCtx,
            expansion,
            fmtTemplate,
            lightDir,
            colorFunction,
            tableValues,
            "pencilDefault = %f",
            symbolLayers);

    String symbolName = "modell0";
    float[] dimensions = anchorPoint;
    float[] ambientColor = ambientLight;
    int[] surfaceFlags = drawInfo;
    mesh = buildModel(symbolName, expansion, dimensions, ambientColor, surfaceFlags);
  }

  public MeshRenderer buildModel(String name, float expansionRate, float[] anchorPoint, float[] ambientLight, int[] drawInfo) {
    int[] vertexCursor = {0};
    int [] markerCursor = { 0 };

    // anchorPoint holds radius, total length and the segment count, the last truncated to an int.
    float radius = anchorPoint[0];
    float length = anchorPoint[1];
    int segments = (int) anchorPoint[2];

    // Define sub-lengths of each section of the pencil shape
    float tipLength   = 0.30f * radius;
    float grooveStart = tipLength / 0.30f;
    float grooveLen   = (radius / 0.30f) - grooveStart;
    float midLength   = grooveStart + grooveLen;
    float tailLength  = length - midLength;

    float[] vertices = null;
    int[][] markers = null;
    int vertexCount = 0;

    // First build arrays, then populate them
    for ( int mode = 0; mode < PASS_COUNT; mode++ ){
      // The marker cursor restarts each pass so every pass counts from zero.
      markerCursor[0] = 0;

      // Circle at the start
      float[] origin0 = MathUtils.shiftY( ambientLight, 0f * expansionRate );
      drawCircle( mode, markerCursor, markers, vertexCursor, segments,
              vertices, origin0, -1, 1, UV_LINEAR, new int[]{0}, expansionRate, grooveStart, tipLength );

      // Section starting at grooveStart
      float[] origin1 = MathUtils.shiftY( ambientLight, expansionRate * grooveStart );
      drawCylinder( mode, markerCursor, markers, vertexCursor, segments, vertices, origin1,  1, -1, UV_LINEAR, new int[]{1}, expansionRate, grooveLen, tipLength, radius );

      // Section starting at midLength
      float[] origin2 = MathUtils.shiftY( ambientLight, expansionRate * midLength );
      drawCylinder( mode, markerCursor, markers, vertexCursor, segments, vertices, origin2,  1,  1, UV_LINEAR, new int[]{0}, expansionRate, tailLength, radius, radius );

      // Section at the full length
      float[] origin3 = MathUtils.shiftY( ambientLight, expansionRate * length );
      drawCylinder( mode, markerCursor, markers, vertexCursor, segments, vertices, origin3,  1,  1, UV_LINEAR, new int[]{1}, expansionRate, 0, radius, tipLength );

      // Closing circle at the full length
      drawCircle( mode, markerCursor, markers, vertexCursor, segments, vertices, MathUtils.shiftY( ambientLight, expansionRate * length ), 1,  1, UV_LINEAR, new int[]{0}, expansionRate, 0, tipLength );


      // Draw calls in passes before these allocations receive null arrays; every pass makes
      // identical calls, which keeps the counts matching the arrays filled later.
      if ( mode == MODE_COUNT ){
        int markerCount = markerCursor[0];
        markers = new int[ markerCount ][ 4 ]; // Create the places to store vertex indices
      }

      // After all vertices are counted, allocate the array needed.
      if ( mode == MODE_MEASURE ){
        vertexCount = markerCursor[0];
        // Each vertex takes 8 floats, so 120 counted vertices give a 960-float array.
        vertices = new float[ vertexCount * 8 ]; // Create the places to store the vertex data
      }

      // Set the bounding Box with a stride of 8 floats per vertex
      if ( mode == MODE_DRAW )
        boundingBox = new BoundingBox( vertices, vertexCount, 8 );

    }

		return new MeshRenderer( appContext, name, vertices, ambientLight, drawInfo, markers );
	}

}
