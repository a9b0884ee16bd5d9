package app.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import elvario.android.gearView.LessonHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The script language's rules, with recording handlers registered as the lesson screen registers its own. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineRulesTest
{
	List<String> log = new ArrayList<String>();
	ScriptEngine engine;

	void load(String name, String... lines) throws Exception
	{
		MathUtils.appContext = RuntimeEnvironment.getApplication();
		engine = new ScriptEngine(MathUtils.appContext);
		engine.registerCommand("variable", "setFloat", engine::setVariableFloat, new int[] {4, -1, 1});
		engine.registerCommand("position", "set", engine::setPosition, new int[] {4, -1, 1});
		engine.registerCommand("rec", "load", t -> log.add("load " + t[2]), new int[] {3, -1, 1});
		engine.registerCommand("rec", "play", t -> log.add("play " + t[2]), new int[] {3, -1, 0});
		engine.registerCommand("rec", "wait", t -> log.add("wait " + t[2]), new int[] {3, 2, 0});
		LessonHost.addAsset("lessons/test/" + name, String.join("\n", lines));
		engine.loadChapters(MathUtils.appContext, "lessons/test/" + name);
	}

	/** update() calls until the log holds the entry. */
	int updatesUntil(String entry)
	{
		int n = 0;
		while (!log.contains(entry) && n < 1000) { engine.update(); n++; }
		return n;
	}

	@Test
	public void loadCutsCommentsJoinsPlusLinesKeepsEscapedCommasAndSkipsWrongCounts() throws Exception
	{
		load("parse.txt",
				"rec,load,too,many",
				"rec,load,a//,cut",
				"a line without comma",
				"rec,load,1+",
				"2",
				"rec,load,%pi%%c%x",
				"position,set,_,1/2/3/4/5/6/7/8",
				"position,set,_,9/ /7/4/5/6/7",
				"rec,play,p");
		// phase 1 ran at load, phase 0 did not; the wrong count ran nothing and named its line
		assertEquals(Arrays.asList("load a", "load 12", "load 3.14159265359,x"), log);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("too,many"));
		assertEquals(7, engine.commands.size());
		// an empty entry and a missing last one keep the value they had
		assertArrayEquals(new float[] {9, 2, 7, 4, 5, 6, 7, 8}, engine.position, 0);
	}

	/** A script that is not there loads no command, and playing it runs nothing. */
	@Test
	public void aMissingScriptPlaysNothing()
	{
		MathUtils.appContext = RuntimeEnvironment.getApplication();
		engine = new ScriptEngine(MathUtils.appContext);
		engine.loadChapters(MathUtils.appContext, "lessons/test/missing.txt");
		assertTrue(engine.update());
		assertTrue(engine.update());
		assertEquals(0, engine.commands.size());
	}

	@Test
	public void playbackRunsOneCommandPerUpdateIgnoresUnknownOnesAndWaitsTenUpdatesPerUnit() throws Exception
	{
		load("play.txt",
				"variable,setFloat,t,2",
				"rec,load,x",
				"rec,play,a",
				"other,command,1",
				"rec,unknown,1",
				"rec,wait,%t%",
				"rec,play,b");
		updatesUntil("play a");
		assertEquals(3, updatesUntil("wait 2.0"));
		assertEquals(21, updatesUntil("play b"));
		assertEquals(Arrays.asList("load x", "play a", "wait 2.0", "play b"), log);
	}
}
