/*
 * Robolectric checks on chart-package rules: interpolation order, label and point parsing, the
 * binary round trip of a bounding box, STL export of a triangle strip, and two lesson-editor jobs.
 * The editor tests open LESSON through LessonHost and read the screen's private editor field. That
 * gives them the chapter entries, the directory the editor saved into, and the plot and lesson
 * used to play back the visibility command the editor builds.
 */
package app.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.opengl.GLES20;

import elvario.android.gearView.LessonHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest
{
	/**
	 * Three vis.* variables make a preamble ahead of the two sections; each section holds one
	 * chapter and waits for a click, and the trailing empty string ends the script with a newline.
	 */
	static final String LESSON = String.join("\n",
			"variable,setString,vis.a,a",
			"variable,setString,vis.b,b",
			"variable,setString,vis.c,c",
			"",
			"section,begin",
			"chapter,set,one,{One}",
			"section,set,000,0",
			"lesson,wait4,buttonClick",
			"section,end",
			"section,begin",
			"chapter,set,two,{Two}",
			"section,set,001,-1",
			"lesson,wait4,buttonClick",
			"section,end",
			"chapter,goto,one",
			"lesson,finish", "");

	static LessonEditor open(String name) throws Exception
	{
		// getField reads the field by name whatever its access, so the test reaches the editor the
		// lesson screen made.
		return ReflectionHelpers.getField(LessonHost.openScript(name, LESSON).activity, "editor");
	}

	/** The slider's centred fraction -0.5..0.5 spans the whole range, e.g. a height of 60..100 mm. */
	@Test
	public void interpolationsTakeTheFractionInTheirOwnPlace()
	{
		// lerp takes the fraction between the two ends, lerpCentered takes it first; in both, -0.5
		// gives 60 and 0.5 gives 100.
		assertEquals(60, MathUtils.lerp(60, -0.5f, 100), 0);
		assertEquals(100, MathUtils.lerp(60, 0.5f, 100), 0);
		assertEquals(60, MathUtils.lerpCentered(-0.5f, 60, 100), 0);
		assertEquals(100, MathUtils.lerpCentered(0.5f, 60, 100), 0);
	}

	/** A label with fewer than six fields and a point with more parts than defaults keep to their arrays. */
	@Test
	public void shortLabelsAndLongPointsKeepToTheirFields()
	{
		// MathUtils holds the context in a static field, so each test sets it before parsing.
		MathUtils.appContext = RuntimeEnvironment.getApplication();
		new LabelTable();
		// Only two fields are given, where a full label has six.
		LabelTable.putLabel("short", "Radius#r");
		String[] fields = MathUtils.parseTextTokens("short");
		// The label's first field sits at index 1, so the symbol "r" is at 2, and fields past the
		// given ones read as empty up to index 6.
		assertEquals("r", fields[2]);
		assertEquals("", fields[6]);
		// The result keeps the length of the default array, two entries, so the third part of
		// "1/2/3" has no place.
		assertArrayEquals(new float[] {1, 9}, MathUtils.parsePoint("1/2/3", new float[] {0, 9}), 0);
	}

	/** A box written with writeBinary reads back with its bounds. */
	@Test
	public void aBoxReadsBackTheBoundsItWrote() throws Exception
	{
		BoundingBox box = new BoundingBox(new float[] {-1, 2, 3, 4, -5, 6}, 2, 3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// ObjectOutputStream buffers, so it is closed before the bytes are taken; without that the
		// reader could get a cut-off stream.
		ObjectOutputStream output = new ObjectOutputStream(bytes);
		box.writeBinary(output);
		output.close();
		BoundingBox read = new BoundingBox(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// deepEquals compares the nested arrays by content, where equals on arrays would compare
		// only references.
		assertTrue(Arrays.deepEquals(box.bounds, read.bounds));
		assertEquals(box.diagonal, read.diagonal, 0);
	}

	/** A strip of five vertices exports as its three facets and the file is complete. */
	@Test
	public void anOddStripExportsOnlyItsOwnFacets() throws Exception
	{
		// Five zero-filled vertices of 8 floats, with one range of type GL_TRIANGLE_STRIP over
		// vertices 0 to 5; a strip of n vertices makes n − 2 triangles, here 3.
		MeshRenderer mesh = new MeshRenderer(null, "", new float[5 * 8], new float[6], new int[0], new int[][] {{0, 5, 0, GLES20.GL_TRIANGLE_STRIP}});
		File dir = Files.createTempDirectory("stl").toFile();
		mesh.exportStl(dir, new String[] {"model", "exportStl", "1", "m", "m.stl"});
		String stl = new String(Files.readAllBytes(new File(dir, "m.stl").toPath()), "UTF-8");
		// Splitting on the marker gives one more piece than there are facets, so one is taken
		// away.
		assertEquals(3, stl.split("facet normal").length - 1);
		// The closing line shows that the file was written to its end.
		assertTrue(stl.endsWith("endsolid MLP STL\n"));
	}

	@Test
	public void theEditorSplitsTheChaptersAndTheSavedLessonHoldsThePreambleOnce() throws Exception
	{
		// The test expects the editor to have split the script into chapters and saved the lesson
		// into its directory once it is opened.
		LessonEditor editor = open("parts.txt");
		assertEquals(2, editor.entries.size());
		// The first entry starts at its own section, so the preamble is not part of any chapter's
		// script.
		assertTrue(editor.entries.get(0).script.startsWith("section,begin\nchapter,set,one"));
		String saved = new String(Files.readAllBytes(new File(editor.dir, "parts.txt").toPath()), "UTF-8");
		// The preamble is written once, not once per chapter; the two sections are counted next.
		assertEquals(1, saved.split("variable,setString,vis.a,a").length - 1);
		assertEquals(2, saved.split("section,begin").length - 1);
	}

	/** What the editor writes for the tags' state, played back, gives the same state. */
	@Test
	public void theVisibilityCommandTheEditorWritesRestoresTheTags() throws Exception
	{
		LessonEditor editor = open("tags.txt");
		Plot plot = editor.plot;
		for (String tag : new String[] {"a", "b", "c"}) plot.addPolygon(tag, new Paint());
		for (String shown : new String[] {"a", "a/b"})
		{
			// All tags are hidden first, so that only the set named in the loop is shown.
			plot.setAllVisible(false);
			plot.applyCommands("on/" + shown);
			String command = editor.buildVisibilityCommand();
			// Showing everything before playback makes sure a command that restored nothing would
			// fail the checks below.
			plot.setAllVisible(true);
			for (String line : command.trim().split("\n"))
			{
				String[] tokens = line.split(",");
				// The variables are expanded first, as playback would do, because the written
				// command may name tags through the vis.* variables of the preamble.
				editor.lesson.expandVariables(tokens);
				plot.applyCommands(tokens[2]);
			}
			assertTrue(command, plot.isTagVisible("a"));
			assertEquals(command, shown.contains("b"), plot.isTagVisible("b"));
			assertEquals(command, false, plot.isTagVisible("c"));
		}
	}
}
