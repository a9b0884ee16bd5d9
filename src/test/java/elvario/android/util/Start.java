package elvario.android.util;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import elvario.android.gearView.LessonHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part and no more. Launches the launcher from the package's launch
 * intent, taps the rows and views named in -Dtap (comma separated), opens the lesson screen a tap
 * asks for, plays -Dframes frames after each tap and prints what is on the screen.
 * Run: mvn -q test -Dtest=Start -Dtap="English,Bending moment,next"
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		int frames = Integer.parseInt(System.getProperty("frames", "60"));
		TableOfContents toc = TableOfContentsTest.launch().get();
		LessonHost lesson = null;
		print("launcher", toc.getTitle() + "\n" + rows(toc));
		for (String tap : System.getProperty("tap", "").split(","))
		{
			if (tap.isEmpty()) continue;
			if (lesson == null)
			{
				TableOfContentsTest.tap(toc, tap);
				Intent started = shadowOf(toc).getNextStartedActivity();
				if (started == null)
				{
					print("tap " + tap, toc.getTitle() + "\n" + rows(toc));
					continue;
				}
				lesson = LessonHost.open(started.getStringExtra("lessonFileName"));
			}
			else lesson.tap(tap);
			print("tap " + tap, lesson.frames(frames).play().screenText());
		}
	}

	static String rows(TableOfContents toc)
	{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < toc.getListAdapter().getCount(); i++)
		{
			Map<?, ?> row = (Map<?, ?>) toc.getListAdapter().getItem(i);
			out.append(row.get("item_title")).append(" | ").append(row.get("item_subtitle")).append('\n');
		}
		return out.toString();
	}

	static void print(String step, String screen)
	{
		System.out.println("== " + step + " ==\n" + screen);
	}
}
