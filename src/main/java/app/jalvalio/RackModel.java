package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.MeshRenderer;
import app.chart.ValueTable;

/**
 * Builds a rack from the tooth mesh of its GearGeometry, repeated toothCount times, plus one frame
 * and one set of spokes.
 */
public class RackModel extends Scene {

  public GearGeometry layout;

  public RackModel(String name,
                      Context context,
                      float expansionFactor,
                      GearGeometry rackLayout,
                      float[] ambientLight,
                      SampleFunction colorFunction,
                      String tableColumns,
                      float[] tableValues) {
    super();

    layout = rackLayout;
    String styleLabel = name;
    Context appCtx = context;
    float expansion = expansionFactor;
    String fmtTemplate = tableColumns;
    float[] lightDir = ambientLight;
    ValueTable[] symbolLayers = layers;

    init("gRack",
            styleLabel,
            appCtx,
            expansion,
            fmtTemplate,
            lightDir,
            colorFunction,
            tableValues,
            "rackDefault = %f",
            symbolLayers);

    String symbolName = "modell0";
    float[] ambientColor = ambientLight;
    int[] surfaceFlags = drawInfo;
    mesh = buildModel(symbolName, expansion, rackLayout, ambientColor, surfaceFlags);
  }

  /**
   * The anchorPoint layout drives the crop area and the draw calls, while the tooth mesh comes
   * from the field.
   */
  public MeshRenderer buildModel(String name, float expansionRate, GearGeometry anchorPoint, float[] ambientLight, int[] drawInfo) {
    int[] vertexCursor = {0};
    int [] markerCursor = { 0 };

    GearGeometry layout = anchorPoint;

    // The tooth mesh always comes from the layout stored on this model
    float[][][] vertexCache = this.layout.buildRackProfile( expansionRate );

    // These are three min/max pairs: from -circularPitch to circularPitch * (toothCount + 1), from
    // module - bottomLand to module, and plus or minus faceWidth / 2.
    float[] cropArea = new float[6];
    cropArea[0] = -layout.circularPitch;
    cropArea[1] = layout.circularPitch * ( layout.toothCount + 1 );
    cropArea[2] = layout.module - layout.bottomLand;
    cropArea[3] = layout.module;
    cropArea[4] = -layout.faceWidth / 2f;
    cropArea[5] = layout.faceWidth  / 2f;

    BoundingBox referenceBox = new BoundingBox();
    // Every pass sees this crop box, because it is only replaced after the draw calls of the last
    // pass.
    boundingBox = new BoundingBox(cropArea, referenceBox, ambientLight);

    // First build arrays, then populate them
    float[] vertices = null;
    int[][] markers = null;
    int vertexCount = 0;

    // The field passIndex is the loop counter, so it is left at PASS_COUNT once the build is
    // done.
    for ( passIndex = 0; passIndex < PASS_COUNT; passIndex++ ){
      markerCursor[0] = 0;

      // toothCount is used as a step count; each step adds the front and back faces, the base strip and the tooth surfaces.
      for (int step = 0; step < layout.toothCount; step++) {

        drawRackFrontFace(passIndex, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, boundingBox, step);

        drawRackBackFace(passIndex, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, boundingBox, step);

        drawRackBaseStrip(passIndex, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{0}, expansionRate, layout, vertexCache, boundingBox, step);

        drawRackToothSurface(passIndex, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{1}, expansionRate, layout, vertexCache, boundingBox, step);
      }

      drawRackStartWall( passIndex, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, boundingBox );

      drawRackEndWall( passIndex, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, boundingBox );

      if ( passIndex == MODE_COUNT ){
        int markerCount = markerCursor[0];
        markers = new int[ markerCount ][ 4 ]; // Create the places to store vertex indices
      }

      // After all vertices are counted, allocate the array needed.
      if ( passIndex == MODE_MEASURE ){
        vertexCount = markerCursor[0];
        vertices = new float[ vertexCount * 8 ]; // Create the places to store the vertex data
      }

      // Set the bounding Box with a stride of 8 floats per vertex
      if ( passIndex == MODE_DRAW )
        boundingBox = new BoundingBox( vertices, vertexCount, 8 );

    }

		return new MeshRenderer( appContext, name, vertices, ambientLight, drawInfo, markers );
	}
}
