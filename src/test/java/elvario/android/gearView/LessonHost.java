package elvario.android.gearView;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chart.LabelTable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the lesson screen under Robolectric: starts gLessonActivity as
 * TableOfContents does, stands in for the GL thread (surface and frames) and runs the UI thread's
 * script pump.
 */
public class LessonHost
{
	public final gLessonActivity activity;

	LessonHost(gLessonActivity activity)
	{
		this.activity = activity;
	}

	/** Starts the lesson screen with a table-of-contents command, e.g. "startLesson(lessons/en/bend1.txt)". */
	public static LessonHost open(String command)
	{
		new LabelTable();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), gLessonActivity.class);
		intent.putExtra("lessonFileName", command);
		LessonHost host = new LessonHost(Robolectric.buildActivity(gLessonActivity.class, intent).setup().get());
		host.activity.renderer.onSurfaceCreated(null, null);
		host.activity.renderer.onSurfaceChanged(null, 480, 800);
		return host;
	}

	/** Makes an asset, e.g. a lesson script, that the app can open (test scripts; call before open). */
	public static void addAsset(String path, String text) throws Exception
	{
		File apk = File.createTempFile("assets", ".zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/" + path));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.close();
		ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(), "addAssetPath",
				ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
	}

	/** Opens a script the test wrote, as the asset lessons/test/<name>. */
	public static LessonHost openScript(String name, String script) throws Exception
	{
		addAsset("lessons/test/" + name, script);
		return open("startLesson(lessons/test/" + name + ")");
	}

	/** n frames: the UI thread's pump, the queued GL events, then the renderer's draw. */
	public LessonHost frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			CountDownLatch done = new CountDownLatch(1);
			activity.glView.queueEvent(done::countDown);
			try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
			activity.renderer.onDrawFrame(null);
		}
		return this;
	}

	/** Plays until the script waits for a button click (at most 3000 frames). */
	public LessonHost play()
	{
		for (int i = 0; i < 3000 && "noStop".equals(ReflectionHelpers.getField(activity.engine, "stopReason")); i++) frames(1);
		return this;
	}

	/** Taps Next and plays to the next wait. */
	public LessonHost next()
	{
		return tap("next").play();
	}

	/** Clicks the shown view whose text is the given one. */
	public LessonHost tap(String text)
	{
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("nothing shows " + text);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		return this;
	}

	static View find(View view, String text)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The texts of the shown views, one a line, then the latest toast. */
	public String screenText()
	{
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		if (ShadowToast.getTextOfLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	static void collect(View view, StringBuilder out)
	{
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}
}
