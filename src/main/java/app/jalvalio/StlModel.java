/*
 * Wraps a triangle mesh loaded from an STL path, or reuses the mesh of another StlModel. New
 * meshes are derived from it by blending with a second mesh or by moving each vertex through a
 * PointMapper. baseVertices is the reference that morphTo, applyDeform and recalcNormals start
 * from; these need the path constructor, since the sharing one leaves the arrays null.
 */
package app.jalvalio;

import android.content.Context;

import app.geometry.callbacks.PointMapper;
import app.chart.MathUtils;
import app.chart.MeshRenderer;
import app.chart.StlMesh;
import app.chart.ValueTable;

public class StlModel extends Scene {
  public float[] vertices = null;
  public float[] baseVertices = null;
  int[][] faces = null;

  public StlModel(String name, Context context, float expansionRate, StlModel anchorPoint, float[] ambientLight, SampleFunction colorFunction, String tableColumns, float[] tableValues, ValueTable[] symbols) {
    super();
    init("gStlModel",
            name,
            context,
            expansionRate,
            tableColumns,
            ambientLight,
            colorFunction,
            tableValues,
            "stlModelDefault = %f",
            symbols);

    mesh = anchorPoint.mesh;
  }

  public StlModel(String name, Context context, float expansionRate, String anchorPoint, float[] ambientLight, SampleFunction colorFunction, String tableColumns, float[] tableValues, ValueTable[] symbols) {
    super();
    init("gStlModel",
            name,
            context,
            expansionRate,
            tableColumns,
            ambientLight,
            colorFunction,
            tableValues,
            "stlModelDefault = %f",
            symbols);

    mesh = buildModel( "modell0", expansionRate, anchorPoint, ambientLight, drawInfo );
  }

  public MeshRenderer buildModel(String name, float expansionRate, String STLPath, float[] ambientLight, int[] drawInfo) {
    StlMesh stlmodel = new StlMesh(appContext, STLPath, expansionRate);
    // Two separate copies: baseVertices stays the reference while vertices is the working array.
    baseVertices = MathUtils.copyFloats( stlmodel.vertices );
    vertices = MathUtils.copyFloats( stlmodel.vertices );
    faces = stlmodel.faces;
    return new MeshRenderer( appContext, name, stlmodel, ambientLight, drawInfo );
  }

  /**
   * Holds the last blend weight; -1 lets the first morphTo with any weight from 0 to 1 run, and a
   * repeated weight returns without rebuilding.
   */
  float blendFactor = -1f;
  public void morphTo( StlMesh model2, float scale ){
    if ( scale == blendFactor )
      return;

    blendFactor = scale;
    StlMesh alpha = new StlMesh( baseVertices, model2.faces  );

    // With scale 0.25 the result is 0.75 of the base mesh and 0.25 of model2, using model2's
    // faces.
    StlMesh beta = new StlMesh( alpha, 1 - scale, model2, scale );
    mesh = new MeshRenderer( appContext, "model0", beta, origin, drawInfo );
  }

  public void applyDeform( PointMapper inputBox ){
    // Starting from baseVertices on each call keeps deformations from stacking.
    StlMesh alpha = new StlMesh( baseVertices, faces );

    // Each vertex occupies 8 floats; only the position is mapped
    for ( int i = 0; i < alpha.vertices.length; i += 8 ){
      float[] xyz = { alpha.vertices[i], alpha.vertices[ i + 1 ], alpha.vertices[ i + 2 ] };
      float[] mapped = inputBox.transform(xyz);
      alpha.vertices[i + 0] = mapped[0];
      alpha.vertices[i + 1] = mapped[1];
      alpha.vertices[i + 2] = mapped[2];
    }

    mesh = new MeshRenderer( appContext, "model0", alpha, origin, drawInfo );
  }

  public void recalcNormals(){
    StlMesh beta = new StlMesh( baseVertices, faces );
    beta.mirror();

    // The mirrored arrays replace all three fields, so later morphs and deforms start from the
    // mirrored shape; the displayed mesh is not rebuilt here.
    vertices = beta.vertices;
    faces    = beta.faces;
    baseVertices = MathUtils.copyFloats( vertices );
  }

}
