/*
 * Builds a line mesh of a grid of short strokes along z plus two four-point outlines, writing
 * positions and markers directly without the pass loop of the other models. Each marker is {first
 * vertex, vertex count, side, primitive}, where side is 0 for negative z and 1 otherwise.
 * reloadModel rebuilds the mesh from new dimensions and grid counts.
 */
package app.jalvalio;

import android.content.Context;

import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.chart.ValueTable;

public class PolyLineModel extends Scene {

  public PolyLineModel(String name,
                       Context context,
                       float[] anchorPoint,
                       int[] gridDims,
                       float[] ambientLight,
                       SampleFunction colorFunction,
                       String tableColumns,
                       float[] tableValues) {
    super();
    ValueTable[] symbolLayers = layers;
    String nameTemplate = tableColumns;
    init("gPolyLine",
            name,
            context,
            1.0f,
            nameTemplate,
            ambientLight,
            colorFunction,
            tableValues,
            "polyLineDefault = %f",
            symbolLayers);
    String symbolName = "modell0";
    float[] dimensions = anchorPoint;
    int[] segCounts = gridDims;
    float[] lightDir = ambientLight;
    int[] surfaceFlags = drawInfo;
    mesh = buildModel( symbolName, dimensions, segCounts, lightDir, surfaceFlags );
  }

  protected MeshRenderer buildModel( String name, float[] anchorPoint, int[] gridDims, float[] ambientLight, int[] drawInfo ) {
    float boxWidth = anchorPoint[0];
    float boxHeight = anchorPoint[1];
    float boxDepth = anchorPoint[2];

    int segments = gridDims[0];
    int levels = gridDims[1];

    // For segments 3 and levels 3 there are 9 strokes of 2 vertices, then 8 outline vertices: 26
    // vertices, stored in (18 + 8) * 8 = 208 floats.
    int gridVertexCount = segments * levels;
    int[][] markers = new int[ gridVertexCount + 2 ][];

    int axisVertexCount = gridVertexCount + gridVertexCount;
    float[] packedVertices = new float[ (axisVertexCount + 8) * 8 ];

    // With width 2, height 2 and depth 1 on a 3 by 3 grid the steps are dx 1, dy 1 and dz 1, so z
    // runs from -1 to 1 across the levels and the side is 1 from the middle level on.
    float dx = boxWidth / (segments - 1);
    float dy = boxHeight / (levels - 1);
    float dz = boxDepth * 2f / (levels - 1);

    float x = -boxWidth / 2;
    float y = -boxHeight / 2;
    float z = -boxDepth;

    int[] vertexCursor = {0};

    int markerIndex = 0;
    for ( int t = 0; t < segments; t ++ ){
      float vertexX = x + t * dx;

      for ( int u = 0; u < levels; u ++ ){
        float vertexY = y + u * dy;
        float vertexZ = z + u * dz;

        // Each stroke takes two vertices, so marker k starts at vertex 2k.
        int markerStart = markerIndex * 2;
        markers[ markerIndex ] = new int[] { markerStart, 2, sideOf( vertexZ ), Scene.LINE_STRIP };
        markerIndex ++;

        // The stroke runs from z = 0 to the level's z.
        float[] basePoint = { vertexX, vertexY, 0f };
        MathUtils.appendVertexPosition( packedVertices, vertexCursor, basePoint );

        float[] liftedPoint = { vertexX, vertexY, vertexZ };
        MathUtils.appendVertexPosition( packedVertices, vertexCursor, liftedPoint );

      }
    }

    // Outline markers start right after the 2 * gridVertexCount stroke vertices.
    int gridMarkerStart = gridVertexCount * 2;

    // Lower outline (side 0) and upper outline (side 1), four points each
    markers[ markerIndex++ ] = new int[] { gridMarkerStart,   4, 0, Scene.LINE_STRIP};
    markers[ markerIndex++ ] = new int[] { gridMarkerStart+4, 4, 1, Scene.LINE_STRIP};

    // A depth below 0.01 collapses depth, height and width to 0, so all eight outline points sit
    // at the origin; the strokes above were already built with the original values.
    if ( boxDepth < 0.01f )
      boxDepth = 0f;
    if ( boxDepth == 0f )
      boxHeight = 0f;
    if ( boxDepth == 0f )
      boxWidth = 0f;

    // Points 1 to 4 form the lower outline through y = -h/2, z = -d between two points on the x
    // axis; points 5 to 8 mirror it through +h/2, +d.
    float[] groundCorner  = { -boxWidth / 2,  0,          0 };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundCorner );

    float[] groundPoint2  = { -boxWidth / 2, -boxHeight / 2, -boxDepth };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundPoint2 );

    float[] groundPoint3  = {  boxWidth / 2, -boxHeight / 2, -boxDepth };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundPoint3 );

    float[] groundPoint4  = {  boxWidth / 2,  0,          0 };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundPoint4 );

    float[] groundCorner5 = { -boxWidth / 2,  0,          0 };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundCorner5 );

    float[] groundCorner6 = { -boxWidth / 2,  boxHeight / 2, boxDepth };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundCorner6 );

    float[] groundPoint7  = {  boxWidth / 2,  boxHeight / 2, boxDepth };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundPoint7 );

    float[] groundPoint8  = {  boxWidth / 2,  0,          0 };
    MathUtils.appendVertexPosition( packedVertices, vertexCursor, groundPoint8 );

		return new MeshRenderer( appContext, name, packedVertices, ambientLight, drawInfo, markers );
	}

  public void reloadModel( float[] anchorPoint, int[] geometryParams ) {
    String symbolName = "modell0";
    float[] dimensions = anchorPoint;
    int[] segCounts = geometryParams;
    // Uses the inherited origin in the slot the constructor filled with ambientLight.
    float[] lightDir = origin;
    int[] surfaceFlags = drawInfo;
    mesh = buildModel( symbolName, dimensions, segCounts, lightDir, surfaceFlags );
  }

  /**
   * Zero counts as side 1.
   */
  int sideOf( float val ){
    return ( val < 0 ) ? 0 : 1;
  }
}
