/*
 * Builds a point mesh laid out on a fan of arc wedges. The constructor calls the inherited init
 * with the "gActionLine" key and then builds the mesh. buildModel uses the shared pass loop:
 * drawPoints runs once per pass over points from ArcMesh.buildArcPoints, and the counts gathered
 * in earlier passes size the arrays that later passes fill.
 */
package app.jalvalio;

import android.content.Context;

import app.chart.BoundingBox;
import app.chart.MeshRenderer;
import app.chart.ValueTable;

public class ActionLineModel extends Scene {

	public ActionLineModel(String name,
						   Context context,
						   float expansionRate,
						   float[] anchorPoint,
						   float[] ambientLight,
						   SampleFunction colorFunction,
						   String tableColumns,
						   float[] tableValues) {
		super();
		// Scales the caller's array in place before anything reads it, so the arc radius handed to
		// ArcMesh is anchorPoint[0] * expansionRate / 2, and the caller sees the scaled value
		// afterwards.
		anchorPoint[0] *= expansionRate;
		String styleLabel = name;
		Context appCtx = context;
		float expansion = expansionRate;
		String fmtTemplate = tableColumns;
		float[] lightDir = ambientLight;
		ValueTable[] symbolLayers = layers;

		init("gActionLine",
			 styleLabel,
			 appCtx,
			 expansion,
			 fmtTemplate,
			 lightDir,
			 colorFunction,
			 tableValues,
			 "gSketchWheelDefault = %f",
			 symbolLayers);

		String symbolName = "modell0";
		float[] dimensions = anchorPoint;
		float[] ambientColor = ambientLight;
		int[] surfaceFlags = drawInfo;
		mesh = buildModel(symbolName, expansion, dimensions, ambientColor, surfaceFlags);
	}

	protected MeshRenderer buildModel(String name, float expansionRate, float[] anchorPoint, float[] ambientLight, int[] drawInfo) {
		int[] vertexCursor = {0};
		int [] markerCursor = { 0 };

		// anchorPoint needs at least five entries: 0 to 3 feed ArcMesh and 4 sets the line width,
		// truncated toward zero.
		lineWidth = (int) anchorPoint[4];
		float[][] vertexCache = ArcMesh.buildArcPoints(anchorPoint);

		// First build arrays, then populate them
		float[] vertices = null;
		int[][] markers = null;
		int vertexCount = 0;

		for ( int mode = 0; mode < PASS_COUNT; mode++ ){
			markerCursor[0] = 0;

			// markers and vertices are still null in passes before their allocations below, and
			// every pass makes the same call so the counts fit the arrays filled later.
			drawPoints( mode, markerCursor, markers, vertexCursor, vertices, ambientLight, new int[]{0}, vertexCache );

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
