package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import elvario.android.gearView.LessonHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest
{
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
		return ReflectionHelpers.getField(LessonHost.openScript(name, LESSON).activity, "editor");
	}

	/** The slider's centred fraction -0.5..0.5 spans the whole range, e.g. a height of 60..100 mm. */
	@Test
	public void interpolationsTakeTheFractionInTheirOwnPlace()
	{
		assertEquals(60, MathUtils.lerp(60, -0.5f, 100), 0);
		assertEquals(100, MathUtils.lerp(60, 0.5f, 100), 0);
		assertEquals(60, MathUtils.lerpCentered(-0.5f, 60, 100), 0);
		assertEquals(100, MathUtils.lerpCentered(0.5f, 60, 100), 0);
	}

	@Test
	public void theEditorSplitsTheChaptersAndTheSavedLessonHoldsThePreambleOnce() throws Exception
	{
		LessonEditor editor = open("parts.txt");
		assertEquals(2, editor.entries.size());
		assertTrue(editor.entries.get(0).script.startsWith("section,begin\nchapter,set,one"));
		String saved = new String(Files.readAllBytes(new File(editor.dir, "parts.txt").toPath()), "UTF-8");
		assertEquals(1, saved.split("variable,setString,vis.a,a").length - 1);
		assertEquals(2, saved.split("section,begin").length - 1);
	}

	/** What the editor writes for the tags' state, played back, gives the same state. */
	@Test
	public void theVisibilityCommandTheEditorWritesRestoresTheTags() throws Exception
	{
		LessonEditor editor = open("tags.txt");
		Plot plot = editor.vs;
		for (String tag : new String[] {"a", "b", "c"}) plot.addPolygon(tag, new Paint());
		for (String shown : new String[] {"a", "a/b"})
		{
			plot.setAllVisible(false);
			plot.applyCommands("on/" + shown);
			String command = editor.buildVisibilityCommand();
			plot.setAllVisible(true);
			for (String line : command.trim().split("\n"))
			{
				String[] tokens = line.split(",");
				editor.lesson.expandVariables(tokens);
				plot.applyCommands(tokens[2]);
			}
			assertTrue(command, plot.isTagVisible("a"));
			assertEquals(command, shown.contains("b"), plot.isTagVisible("b"));
			assertEquals(command, false, plot.isTagVisible("c"));
		}
	}
}
