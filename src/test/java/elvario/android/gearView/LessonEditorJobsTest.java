/*
 * Robolectric tests of the lesson editor's jobs, run on the lesson of gLessonActivityTest through
 * LessonHost. The jobs are text editing, recording a chapter, the mode that switches the editor
 * table's rows, packing a zip and exporting STL. Each test opens the lesson under its own name and
 * taps the screen's buttons by their text. It then reads what the editor wrote into the activity's
 * external "lessons" and "export" directories. box() finds the editor table's checkbox by the name
 * in its tag.
 */
package elvario.android.gearView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import app.chart.Plot;

import com.elvario.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonEditorJobsTest
{
	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static File written(LessonHost host, String name)
	{
		// The directory where the editor writes the lesson, its chapter files and section.txt.
		return new File(host.activity.getExternalFilesDir("lessons"), name);
	}

	static CheckBox box(TableLayout table, String name)
	{
		for (int i = 0; i < table.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
			{
				View view = row.getChildAt(j);
				// Tags are read only from checkboxes, where they are String[] with the name at
				// index 1; other views are skipped before the cast.
				if (view instanceof CheckBox && ((String[]) view.getTag())[1].equals(name)) return (CheckBox) view;
			}
		}
		// A missing box fails with its name rather than a later null pointer.
		throw new AssertionError("no box " + name);
	}

	@Test
	public void editingCommitsTheTextToTheLessonFilesAndTheChapterList() throws Exception
	{
		LessonHost host = gLessonActivityTest.lesson("edit.txt").play();
		EditText edit = (EditText) host.activity.findViewById(R.id.lessonEdit);
		// The first tap swaps the lesson text for the edit field; the second commits the edit and
		// shows the text again.
		host.tap("edit");
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals(View.GONE, host.activity.text.getVisibility());
		edit.setText("New words");
		host.tap("edit");
		assertEquals("New words", gLessonActivityTest.text(host));

		String lesson = read(written(host, "edit.txt"));
		// The new words are written as the chapter's text command, in braces.
		assertTrue(lesson.contains("\nlessonText,begin ,%textTime%,{New words}\n"));
		// The test expects the chapter file edit_000.txt to hold exactly the same text as the
		// whole lesson.
		assertEquals(lesson, read(written(host, "edit_000.txt")));
		assertTrue(read(written(host, "section.txt")).contains("{New words}"));

		// Opens the chapter list, where the edited entry is expected in the colour #CEE3F6.
		host.tap("Introduction");
		TextView entry = (TextView) LessonHost.find(host.activity.tablesView, "New words");
		assertEquals(Color.parseColor("#CEE3F6"), entry.getCurrentTextColor());

		// The saved lesson, played as a new script, shows the new words, so what was written plays
		// back.
		assertEquals("New words", gLessonActivityTest.text(LessonHost.openScript("edited.txt", lesson).play()));
	}

	@Test
	public void recordingExportsTheChapterOnNext() throws Exception
	{
		LessonHost host = gLessonActivityTest.lesson("rec.txt").play();
		host.tap("rec");
		// Pressing rec writes nothing yet; the chapter is exported when next is tapped.
		assertFalse(written(host, "section.txt").exists());
		// The camera state is taken before next, when it is the state the export has to hold.
		String camera = host.activity.renderer.getStateString();
		host.tap("next");
		String section = read(written(host, "section.txt"));
		assertTrue(section.contains("\tview,set,%viewBlendTime%," + camera + "/%Speed%\n"));
		// The value, visibility and ribbon lines come from what chapter one set: force 2000, the
		// line tag and the ribbon on force.
		assertTrue(section.contains("force>2000/"));
		assertTrue(section.contains("\nvisibility,set,allOff\nvisibility,set,allOn/off/%vis.line%\n"));
		assertTrue(section.contains("\nribbonFunction,set,force\n"));
	}

	@Test
	public void modeShowsTheViewBoxesThatFadeModelsAndShowTags() throws Exception
	{
		LessonHost host = gLessonActivityTest.lesson("mode.txt");
		Plot bend = host.activity.charts[0].layers.get("bend");
		// The line tag must exist for the vis.line box to show it.
		bend.addPolygon("line", new Paint());
		TableLayout table = host.activity.editor.table;
		host.tap("mode");
		// Mode shows row 6 and hides row 0; the second tap swaps them back.
		assertEquals(View.VISIBLE, table.getChildAt(6).getVisibility());
		assertEquals(View.GONE, table.getChildAt(0).getVisibility());

		box(table, "beam").performClick();
		// The same -0.01 that flag,off gives the cube in gLessonActivityTest.
		assertEquals(-0.01f, host.activity.renderer.models.get("beam").placement[3], 0);
		box(table, "vis.line").performClick();
		assertTrue(bend.isTagVisible("line"));

		host.tap("mode");
		assertEquals(View.VISIBLE, table.getChildAt(0).getVisibility());
		assertEquals(View.GONE, table.getChildAt(6).getVisibility());
	}

	@Test
	public void zipPacksTheFilesTheEditorWrote() throws Exception
	{
		LessonHost host = gLessonActivityTest.lesson("zip.txt").play();
		// Editing twice writes the lesson files, and zip then packs them.
		host.tap("edit").tap("edit").tap("zip");
		ZipFile zip = new ZipFile(new File(host.activity.getExternalFilesDir("export"), "lessons.zip"));
		Set<String> names = new HashSet<String>();
		for (Object entry : Collections.list(zip.entries())) names.add(entry.toString());
		// Exactly the three files the editor wrote, with nothing else in the zip.
		assertEquals(Set.of("zip.txt", "zip_000.txt", "section.txt"), names);
	}

	@Test
	public void exportStlWritesTheModelsTrianglesAndAnUnknownModelOnlyToasts() throws Exception
	{
		LessonHost host = gLessonActivityTest.lesson("stl.txt").play();
		// The chapter list jumps straight to the fourth chapter, whose lines export the cube and
		// try the unknown model.
		host.tap("Introduction").tap("fourth").play();
		File export = host.activity.getExternalFilesDir("export");
		String stl = read(new File(export, "cube.stl"));
		float[] v = host.activity.renderer.models.get("cube").mesh.vertices;
		// Each facet takes 24 floats, 3 vertices of 8, so a vertex array of 24·k floats gives k
		// facets.
		assertEquals(v.length / 24, stl.split("facet normal").length - 1);
		// Each coordinate is written in %15.6e, after six spaces and the word vertex.
		assertTrue(stl.contains(String.format("      vertex%15.6e%15.6e%15.6e\n", v[0], v[1], v[2])));
		assertEquals("Error: modelWriteStl => modell unknown <nothing>", ShadowToast.getTextOfLatestToast());
		// The unknown model only raises the toast and leaves no file.
		assertFalse(new File(export, "none.stl").exists());
	}
}
