/*
 * Plays shipped lesson scripts under Robolectric and checks what each one builds, without error
 * toasts. playRow walks the same path a user takes: it launches the launcher, taps English and a
 * table row, then opens the started command in a LessonHost. It reads the activity's private
 * renderer, tables and engine fields to check the models, value rows and chapter. The last test
 * runs every script found under the asset folders.
 */
package elvario.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;

import app.chart.ScriptEngine;
import app.chart.ValueTable;
import elvario.android.gearView.LessonHost;
import elvario.android.gearView.SceneRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LessonFilesTest
{
	/**
	 * Taps English and the row in the table of contents, opens the lesson it starts and plays it to
	 * its first wait: the models and value rows are there and the first text shows; Next plays the
	 * second chapter. Returns the lesson's host there.
	 */
	static LessonHost playRow(String row, String[] models, String[] rows, String firstText, String secondText)
	{
		TableOfContents toc = TableOfContentsTest.launch().get();
		TableOfContentsTest.tap(toc, "English");
		TableOfContentsTest.tap(toc, row);
		LessonHost host = LessonHost.open(shadowOf(toc).getNextStartedActivity().getStringExtra("lessonFileName")).play();
		// The activity keeps these objects in private fields, so they are read by reflection;
		// renaming the renderer, tables or engine field breaks these tests at run time.
		SceneRenderer renderer = ReflectionHelpers.getField(host.activity, "renderer");
		assertTrue(renderer.models.keySet().containsAll(Arrays.asList(models)));
		List<String> names = new ArrayList<String>();
		// Only the first value table is searched, so a row that the lesson puts in a later table
		// would fail this check.
		for (ValueTable.Row value : ((ValueTable[]) ReflectionHelpers.getField(host.activity, "tables"))[0].rows.values()) names.add(value.name);
		assertTrue(names.containsAll(Arrays.asList(rows)));
		assertTrue(host.screenText().contains(firstText));
		host.next();
		// The chapter index is zero-based, so 1 means one Next moved to the second chapter.
		assertEquals(1, ((ScriptEngine) ReflectionHelpers.getField(host.activity, "engine")).getChapterIndex());
		assertTrue(host.screenText().contains(secondText));
		// Script errors appear as toasts, so no toast means the whole playthrough ran without one.
		assertNull(ShadowToast.getTextOfLatestToast());
		return host;
	}

	/** The Iy and wb rows set their own value when formatted, and the length stays. */
	static void formatIyAndWb(LessonHost host)
	{
		ValueTable table = ((ValueTable[]) ReflectionHelpers.getField(host.activity, "tables"))[0];
		float length = table.getValue("length", 0);
		for (String name : new String[] {"Iy", "wb"})
		{
			// formatValue(0) is applied through each row's control, which is the path a user edit
			// takes, not by setting the table value directly.
			table.rows.get(table.indexOf(name)).control.formatValue(0);
			assertEquals(0.5f, table.getValue(name, 0), 0);
		}
		// Length is read before the loop and compared exactly, so formatting either row must not
		// recompute length.
		assertEquals(length, table.getValue("length", 0), 0);
	}

	@Test
	public void howtoShowsTheSingleModelsAndTheBeamDesigner()
	{
		LessonHost host = playRow("How do I?", new String[] {"stl1", "rack1", "pencil1", "sphere1", "pinion1", "flat1", "designer", "designer.beam1"},
				new String[] {"r", "k", "b", "z", "width", "force", "sigmab"}, "Drag the picture", "A lesson builds its scene");
		// The designer chapter opens with a moment: F 1000 N, l 240, a 40 gives M = F·(l − a) = 200 Nm, σ = M/W = 3.0
		host.next();
		ValueTable table = ((ValueTable[]) ReflectionHelpers.getField(host.activity, "tables"))[0];
		// 1000 N times 200 mm is 200000 Nmm, which the table reports as 200.
		assertEquals(200, table.getValue("moment", 0), 0.01f);
		assertEquals(3.0f, table.getValue("sigmab", 0), 0.001f);
		table.setRowOffset("force", 2500);
		table.resetByName("force");
		// 7.5 is 3.0 scaled by 2500/1000, so the offset followed by the reset must leave force at
		// 2500 and recompute moment and stress from it.
		assertEquals(7.5f, table.getValue("sigmab", 0), 0.001f);
		formatIyAndWb(host);
	}

	@Test
	public void bendingMomentShowsTheBeam()
	{
		formatIyAndWb(playRow("Bending moment", new String[] {"bend", "bend.beam0", "bend.beam1", "bend.beam2", "bend.field", "bend.vector1"},
				new String[] {"width", "height", "wb", "Iy", "force", "length", "distance", "moment", "sigmab", "gain", "omega"},
				"The beam is clamped at one end.", "The stress is largest"));
	}

	@Test
	public void involuteShowsTheGearDrive()
	{
		playRow("Involute", new String[] {"gs1", "gs1.pinion", "gs1.wheel", "gs1.pencil", "gs1.involutePinion", "gs1.paperPinion"},
				new String[] {"b", "beta", "x1", "x2", "z1", "z2", "omega"}, "Pinion and wheel roll", "Unroll a taut thread");
	}

	@Test
	public void smithShowsTheDiagramAndTheTestBar()
	{
		playRow("Smith", new String[] {"smith", "smith.cube1", "smith.cube2", "smith.vector1", "smith.vector2"},
				new String[] {"ULF", "sigmaW", "Re", "sigmaM", "sigmaA", "sigmaU", "sigmaO", "psiSigma", "overLoad", "fz"},
				"The test bar is loaded", "With a smaller amplitude");
	}

	@Test
	public void screwConnectionsShowTheScrewJoint()
	{
		playRow("Screw connections", new String[] {"screw", "screw.flange1", "screw.flange2", "screw.screw", "screw.nut", "screw.plane1"},
				new String[] {"forceFv", "forcePay", "factorWitch", "forceFkr", "EFlange", "deltaScrew", "fz", "n", "kA", "defFactor", "omega"},
				"The screw clamps two flanges", "With a rigid flange");
	}

	@Test
	public void infoIsTextOnly()
	{
		// Empty model and row arrays make both containsAll checks pass trivially, so only the two
		// texts and the chapter step are tested.
		playRow("Info", new String[0], new String[0], "Short lessons on gears", "Every lesson is a script");
	}

	@Test
	public void everyShippedScriptHasChaptersAndPlaysWithoutErrorToast() throws Exception
	{
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		List<String> scripts = new ArrayList<String>(Arrays.asList("lessons/info.txt"));
		for (String language : new String[] {"en", "de", "fr", "sp", "it", "jp", "ch", "id"})
			for (String name : assets.list("lessons/" + language)) scripts.add("lessons/" + language + "/" + name);
		// The count is info.txt plus every file in the eight language folders, so adding or
		// removing a lesson file requires changing this number.
		assertEquals(49, scripts.size());
		for (String script : scripts)
		{
			// Toasts from the previous script are cleared, or one failing script would also fail
			// every script after it.
			ShadowToast.reset();
			// Each script runs through the same startLesson(path) command form that table rows
			// pass in the lessonFileName extra.
			LessonHost host = LessonHost.open("startLesson(" + script + ")").play();
			// The script path is the assertion message, so a failure names the lesson; three
			// scenes is the minimum each shipped script must build.
			assertTrue(script, ((ScriptEngine) ReflectionHelpers.getField(host.activity, "engine")).scenes.size() >= 3);
			assertNull(script, ShadowToast.getTextOfLatestToast());
		}
	}
}
