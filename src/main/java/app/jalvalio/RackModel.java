package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.MeshRenderer;
import app.chart.ValueTable;

/**
 * Builds a rack from the tooth mesh of its GearGeometry, repeated faceWidth times, plus one frame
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
    pass = buildModel(symbolName, expansion, rackLayout, ambientColor, surfaceFlags);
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

    // These are three min/max pairs: from -circularPitch to circularPitch * (faceWidth + 1), from
    // pitchRadius - bottomLand to pitchRadius, and plus or minus module / 2.
    float[] cropArea = new float[6];
    cropArea[0] = -layout.circularPitch;
    cropArea[1] = layout.circularPitch * ( layout.faceWidth + 1 );
    cropArea[2] = layout.pitchRadius - layout.bottomLand;
    cropArea[3] = layout.pitchRadius;
    cropArea[4] = -layout.module / 2f;
    cropArea[5] = layout.module  / 2f;

    BoundingBox referenceBox = new BoundingBox();
    // Every pass sees this crop box, because it is only replaced after the draw calls of the last
    // pass.
    transform = new BoundingBox(cropArea, referenceBox, ambientLight);

    // First build arrays, then populate them
    float[] vertices = null;
    int[][] markers = null;
    int vertexCount = 0;

    // The field drawCallback is the loop counter, so it is left at PASS_COUNT once the build is
    // done.
    for ( drawCallback = 0; drawCallback < PASS_COUNT; drawCallback++ ){
      markerCursor[0] = 0;

      // faceWidth is used as a step count; each step adds a halo, rows, strips and bands.
      for (int step = 0; step < layout.faceWidth; step++) {

        INVERSE_FACE(drawCallback, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, transform, step);

        INVERSE_LAND_FACE(drawCallback, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, transform, step);

        TOP_STRIPx2(drawCallback, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{0}, expansionRate, layout, vertexCache, transform, step);

        SIDE_FACES(drawCallback, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{1}, expansionRate, layout, vertexCache, transform, step);
      }

      BOTTOM_LAND_M1x5( drawCallback, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, transform );

      STRIP_LANDx2( drawCallback, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{2}, expansionRate, layout, vertexCache, transform );

      if ( drawCallback == MODE_COUNT ){
        int markerCount = markerCursor[0];
        markers = new int[ markerCount ][ 4 ]; // Create the places to store vertex indices
      }

      // After all vertices are counted, allocate the array needed.
      if ( drawCallback == MODE_MEASURE ){
        vertexCount = markerCursor[0];
        vertices = new float[ vertexCount * 8 ]; // Create the places to store the vertex data
      }

      // Set the bounding Box with a stride of 8 floats per vertex
      if ( drawCallback == MODE_DRAW )
        transform = new BoundingBox( vertices, vertexCount, 8 );

    }

		return new MeshRenderer( appContext, name, vertices, ambientLight, drawInfo, markers );
	}
}
