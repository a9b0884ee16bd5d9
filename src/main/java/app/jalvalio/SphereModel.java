/*
 * Builds a sphere mesh from a radius, two integer counts and a scale, and registers two parameter
 * controls that edit the radius and the scale. Each control's formatValue maps its input into a
 * range, stores it on the model and starts an action with the formatted text. Its onChanged
 * rebuilds the mesh through reloadModel, so radii and scale are the shared state every rebuild
 * reads.
 */
package app.jalvalio;

import android.content.Context;

import app.geometry.callbacks.ParameterControl;
import app.chart.BoundingBox;
import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.chart.ValueTable;

public class SphereModel extends Scene {
  float scale;
  float[] radii = { 1.0f, 1.0f, 1.0f };

  public SphereModel( String name, Context context, float scaleFactor, float[] centerPoint, float[] ambientLight, SampleFunction colorFunction, String tableColumns, float[] tableValues, ValueTable[] symbols, boolean useDefaultSymbols ){
    super();

    // The caller's array is kept, not copied, so formatRadius writes into it; index 0 is the
    // radius and indexes 1 and 2 are the segment and meridian counts.
    radii = centerPoint;
    scale = scaleFactor;
    String styleLabel = MathUtils.stripSpaces( name );
    Context appCtx = context;
    float expansion = scale;
    String fmtTemplate = tableColumns;
    float[] lightDir = ambientLight;

    init("gSphere",
            styleLabel,
            appCtx,
            expansion,
            fmtTemplate,
            lightDir,
            colorFunction,
            tableValues,
            "sphereDefault = %f",
            symbols);

    // Keys are controls.size(), so the radius control takes the next free index and the scale
    // control the one after it.
    controls.put(controls.size(), new ParameterControl() {
      @Override
      public void setValue( float val ){}

      @Override
      public String formatValue( float val ){
        return( formatRadius( val ) );
      }

      @Override
      public String[] getLabels(){
        return new String[]{ "r", "r", resolveName( "preRadius" )};
      }

      @Override
      public void onChanged(){
        reloadModel();
      }

    });

    controls.put(controls.size(), new ParameterControl() {
      @Override
      public void setValue( float val ){}

      @Override
      public String formatValue( float val ){
        return( formatScale( val ) );
      }

      @Override
      public String[] getLabels(){
        return new String[]{ "k", "k", resolveName( "preScale" )};
      }

      @Override
      public void onChanged(){
        reloadModel();
      }

    });

    // symbols must then hold at least one table, which gets rows r and k with the current radius
    // and scale.
    if ( useDefaultSymbols )
      symbols[0].addRows( controls, new String[]{ "r", "k" }, new float[]{ radii[0], scale } );

    mesh = buildModel( "modell0", scale, radii, ambientLight, drawInfo );
  }

  public MeshRenderer buildModel(String name, float expansionRate, float[] anchorPoint, float[] ambientLight, int[] drawInfo) {
    int[] vertexCursor = {0};
    int [] markerCursor = { 0 };

    // For radii {2, 16, 8} and scale 0.5 the sphere has radius 1 with 16 segments and 8 meridians.
    float radius = anchorPoint[0] * expansionRate;
    int segments = (int) anchorPoint[1];
    int meridians= (int) anchorPoint[2];

    // First build arrays, then populate them
    float[] vertices = null;
    int[][] markers = null;
    int vertexCount = 0;

    for ( int mode = 0; mode < PASS_COUNT; mode++ ){
      markerCursor[0] = 0;

      drawExpandingGeoid( mode, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{0,1,2,3,4,5,6,7}, radius, segments, meridians );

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

  public void reloadModel(){
    // Uses the inherited origin where the constructor passed ambientLight.
    mesh = buildModel( "modell0", scale, radii, origin, drawInfo );
  }

  String formatRadius( float fromValue ){
    // lerpCentered is given bounds 0.10 and 10 here and 0.01 and 1 for the scale.
    radii[0] = MathUtils.lerpCentered( fromValue, 0.10f, 10f );
    String template = resolveName( "r" );
    String valStr = String.format( template, radii[0] );
    startAction( valStr );
    return( valStr );
  }

  String formatScale( float fromValue ){
    scale = MathUtils.lerpCentered( fromValue, 0.01f, 1f );
    String template = resolveName( "k" );
    String valStr = String.format( template, scale );
    startAction( valStr );
    return( valStr );
  }
}
