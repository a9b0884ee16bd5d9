/*
 * Tests the launcher table of contents: the first-start language menu, how a language choice is
 * saved, back and home navigation, and how a lesson row starts the lesson screen. The static
 * helpers launch, tap, command and assertLanguageMenu are also used by the lesson tests, so
 * changing them affects those tests too. The chosen language is stored in config/config.txt under
 * the external files dir, and each launch reads that file.
 */
package elvario.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import elvario.android.gearView.gLessonActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsTest
{
	/** Starts the launcher as the system does: from the package's launch intent. */
	static ActivityController<TableOfContents> launch()
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elvario.android");
		return Robolectric.buildActivity(TableOfContents.class, intent).setup();
	}

	static String command(TableOfContents toc, int position)
	{
		// Each row's adapter item is a map, and its item_command entry is the command the row runs
		// when tapped.
		return (String) ((Map<?, ?>) toc.getListAdapter().getItem(position)).get("item_command");
	}

	/** Taps the row with the given title, as a finger on the list would. */
	static void tap(TableOfContents toc, String title)
	{
		ListView list = toc.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (title.equals(((Map<?, ?>) adapter.getItem(i)).get("item_title")))
			{
				// The row view is built from the adapter and passed with position and id both i,
				// so the activity's item click handler runs as it would for a real tap.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		// A missing title fails the test at once instead of tapping nothing and failing later on a
		// less clear assertion.
		throw new AssertionError("no row " + title);
	}

	static void assertLanguageMenu(TableOfContents toc)
	{
		ListAdapter adapter = toc.getListAdapter();
		// Nine rows, one per language command; comparing sets ignores row order, but a duplicated
		// command would shrink the set and fail.
		assertEquals(9, adapter.getCount());
		Set<String> commands = new HashSet<String>();
		for (int i = 0; i < 9; i++) commands.add(command(toc, i));
		assertEquals(Set.of("setEurope", "setGerman", "setEnglish", "setSpain", "setFrench", "setItalian",
				"setJapanese", "setIndia", "setChinese"), commands);
	}

	@Test
	public void firstStartShowsLanguageMenu() throws Exception
	{
		TableOfContents toc = launch().get();
		assertEquals("mobile Lesson Player", toc.getTitle().toString());
		assertLanguageMenu(toc);
		// An empty setting, as an interrupted write leaves it, starts the same way
		Files.write(new File(toc.getExternalFilesDir("config"), "config.txt").toPath(), new byte[0]);
		assertLanguageMenu(launch().get());
	}

	@Test
	public void languageChoiceShowsItsTableAndIsTheNextStart() throws Exception
	{
		TableOfContents toc = launch().get();
		tap(toc, "Deutsch");
		assertEquals(8, toc.getListAdapter().getCount());
		assertEquals("startLesson(lessons/de/howto.txt)", command(toc, 0));
		File config = new File(toc.getExternalFilesDir("config"), "config.txt");
		// The file holds only the chosen row's command with no newline, as the exact string
		// comparison requires.
		assertEquals("setGerman", new String(Files.readAllBytes(config.toPath()), "UTF-8"));

		// A fresh launch reads the saved choice and opens the German table directly, skipping the
		// language menu.
		TableOfContents next = launch().get();
		assertEquals("startLesson(lessons/de/bend1.txt)", command(next, 1));
	}

	@Test
	public void backReturnsToThePreviousTableThenLeavesAndHomeShowsLanguages()
	{
		TableOfContents toc = launch().get();
		tap(toc, "Français");
		tap(toc, "Langues");
		tap(toc, "Italiano");
		// Back pops tables in reverse order: Italian, then the language menu, then French, then
		// the first language menu, and a fourth back finishes the activity.
		toc.onBackPressed();
		assertLanguageMenu(toc);
		toc.onBackPressed();
		assertEquals("startLesson(lessons/fr/howto.txt)", command(toc, 0));
		toc.onBackPressed();
		toc.onBackPressed();
		assertTrue(toc.isFinishing());

		TableOfContents home = launch().get();
		// Italian was the last choice saved, so this launch opens an eight-row lesson table and
		// not the language menu.
		assertEquals(8, home.getListAdapter().getCount());
		MenuItem item = new RoboMenuItem(android.R.id.home);
		home.onOptionsItemSelected(item);
		assertLanguageMenu(home);
	}

	@Test
	public void lessonRowStartsTheLessonScreenWithItsCommand()
	{
		TableOfContents toc = launch().get();
		tap(toc, "English");
		tap(toc, "Bending moment");
		Intent started = shadowOf(toc).getNextStartedActivity();
		assertEquals(gLessonActivity.class.getName(), started.getComponent().getClassName());
		// The extra holds the whole startLesson(path) command, not a bare file name, despite its
		// key.
		assertEquals("startLesson(lessons/en/bend1.txt)", started.getStringExtra("lessonFileName"));
	}
}
