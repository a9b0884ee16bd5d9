/*
 * Checks that the force arrow of a beam-bend view follows the sign and size of the applied force.
 * The test first registers the labels the chart and view look up, then builds one chart that the
 * value table and the renderer share. It adds the beam, schedules the beam and its first vector,
 * and creates and sizes the surface before any frame is drawn. After that, each setForce is
 * followed by one drawn frame, and yRange reads the arrow mesh's lowest and highest y.
 */
package app.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.view.View;
import android.widget.ProgressBar;

import app.chart.ChartView;
import app.chart.ColorPalette;
import app.chart.LabelTable;
import app.chart.TableBar;
import app.chart.ValueTable;

import elvario.android.gearView.SceneRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VectorModelTest
{
	/** Takes the clicks of the table cells, as the lesson screen does. */
	static class Host extends ContextWrapper implements View.OnClickListener
	{
		/**
		 * Nothing else is overridden: the host only passes the application context through.
		 */
		Host(Context base) { super(base); }

		/**
		 * Clicks are dropped, because the test only needs a listener the table cells can hold.
		 */
		@Override
		public void onClick(View v) {}
	}

	/** Lowest and highest y of a mesh, 8 floats per vertex. */
	static float[] yRange(float[] vertices)
	{
		// Starting at the opposite extremes lets the first vertex set both ends; a mesh with no
		// vertices returns these two values unchanged.
		float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
		// Index 1 is the y of the first vertex, and the step of 8 lands on the same place in each
		// next vertex; for 16 floats it reads indices 1 and 9.
		for (int i = 1; i < vertices.length; i += 8)
		{
			range[0] = Math.min(range[0], vertices[i]);
			range[1] = Math.max(range[1], vertices[i]);
		}
		return range;
	}

	@Test
	public void forceArrowFollowsTheForce()
	{
		Host host = new Host(RuntimeEnvironment.getApplication());
		// The lesson's script engine sets up these two tables before any model.
		new ColorPalette();
		new LabelTable();
		// Each key the beam view, its table and its ribbon may look up gets a label of six
		// '#'-separated fields, with the key standing as its own name and symbol.
		for (String key : new String[]{"width", "height", "wb", "Iy", "force", "length", "distance", "moment", "sigmab", "gain", "omega", "ribbonLabel"})
			LabelTable.putLabel(key, key + "#" + key + "#=#%.2f#-#0");
		// Kept in an array because the value table and the renderer both take the same chart list.
		ChartView[] charts = {new ChartView(host)};
		Paint pen = new Paint();
		// The ribbon layer and its HTML label "ribbonLabel" must exist before the renderer, which
		// the test expects to find them by name.
		charts[0].addPolygon("ribbon", new float[]{0, 0, 1, 1}, new int[]{0, 0}, new float[]{0, 0, 1, 1}, false, false, pen, false).addHtmlLabel("ribbonLabel", host, pen, 0, new float[]{0, 0});
		charts[0].layers.get("ribbon").addLabel("ribbonValue", "ribbonLabel", pen);
		SceneRenderer renderer = new SceneRenderer(host, new float[]{1}, new ProgressBar[]{new ProgressBar(host)}, new ValueTable[]{new ValueTable(host, host, charts)}, charts);

		// The tokens are those of a script command; the three empty TableBar slots are the bars
		// the view is handed.
		renderer.addBeamBendView(new String[]{"model", "addSphere", "bend", "0.01", "1/1/1", "0/0/0/0/0/0",
				"c1:bendBeam1/c1:bendBeam2/c1:bendBeam3/l1:fieldStandard/c1:arrowRed/c1:arrowGreen/c1:arrowCyan"}, new TableBar[3]);
		renderer.scheduleModel("bend");
		// The vector is scheduled as a model of its own, apart from the beam that owns it.
		renderer.scheduleModel("bend.vector1");
		renderer.setModelValue(new String[]{"model", "setValue", "bend.vector1", "1/0/1/0"});
		// The surface must be created and sized before onDrawFrame; the GL arguments are null
		// because Robolectric stands in for GL.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 320);
		BeamBendView view = renderer.beamBendViews.get("bend");

		// The load pushes down: the arrow runs from 0 down to its signed length, times its scale 2.
		view.setForce(12000);
		renderer.onDrawFrame(null);
		float[] y = yRange(view.vector1.mesh.vertices);
		assertTrue(y[0] < 0);
		// The expected tip is -2 × loadFactor × 12000 × arrowScale, read from the view so that the
		// test follows those factors.
		assertEquals(-2 * view.loadFactor * 12000 * view.arrowScale, y[0], 1e-5f);
		// The top is exactly 0 because the arrow starts at the origin.
		assertEquals(0, y[1], 0);

		// A negative force turns it round.
		view.setForce(-12000);
		renderer.onDrawFrame(null);
		y = yRange(view.vector1.mesh.vertices);
		// Mirrored: the base at 0 is now the lowest point and the tip the highest.
		assertEquals(0, y[0], 0);
		assertEquals(2 * view.loadFactor * 12000 * view.arrowScale, y[1], 1e-5f);
	}
}
