/*
 * Runs a lesson script over a GL scene, a chart with a ribbon plot, a value table and a button
 * bar. onCreate builds the views, registers each script command with its token count, wait-token
 * index and phase, and only then loads the chapters named by the intent extra. While the activity
 * is resumed, the pump runnable advances the engine on the main handler and applies a chapter's
 * stored state whenever the chapter index changes. Commands that move the camera, change motion or
 * set placement are queued onto the GL thread through gl; text and table changes run on the main
 * thread.
 */
package elvario.android.gearView;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import app.chart.ChartView;
import app.chart.LabelTable;
import app.chart.LessonEditor;
import app.chart.MathUtils;
import app.chart.Plot;
import app.chart.ScriptEngine;
import app.chart.TableBar;
import app.chart.Tween;
import app.chart.ValueTable;
import app.geometry.callbacks.StringArrayPredicate;
import app.jalvalio.GlRenderer;

import com.elvario.android.R;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * The lesson screen: plays the script named by the extra "lessonFileName" (e.g.
 * "startLesson(lessons/en/bend1.txt)") over the 3D scene, the plots and the value table.
 */
public class gLessonActivity extends Activity implements View.OnClickListener, SensorEventListener
{
	GLSurfaceView glView;
	SceneRenderer renderer;
	ScriptEngine engine;
	LessonEditor editor;
	ChartView[] charts;
	ValueTable[] tables;
	TableBar[] bars = new TableBar[3];
	Plot plot;
	TextView text;
	LinearLayout tablesView;
	Handler handler = new Handler();
	/**
	 * -2 is never a valid chapter index, so the first chapter index of 0 or more that the engine
	 * reports triggers applyChapter.
	 */
	int shownChapter = -2;
	/**
	 * Copied from the chapter's skipMode; while true, wait4 requests no stop and the script plays
	 * straight through.
	 */
	boolean skip;
	/**
	 * Last touch position; onTouch measures each drag step against it.
	 */
	float touchX, touchY;

	/** Plays one script command per frame; a new chapter applies its state. */
	Runnable pump = new Runnable() {
		@Override
		public void run()
		{
			engine.update();
			int chapter = engine.getChapterIndex();
			// A negative index is still stored in shownChapter, so returning to the same chapter
			// after it re-applies that chapter's state.
			if (chapter != shownChapter && chapter >= 0) applyChapter(chapter);
			shownChapter = chapter;
			// Reschedules itself about 60 times a second; onPause removes the pending post, and
			// onResume starts it again.
			handler.postDelayed(this, 16);
		}
	};

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lesson);
		MathUtils.appContext = this;
		text = findViewById(R.id.lessonText);
		tablesView = findViewById(R.id.tables);

		charts = new ChartView[] {new ChartView(this)};
		Paint paint = MathUtils.createPaint(Color.WHITE, 3);
		Plot ribbon = charts[0].addPolygon("ribbon", new float[] {0, 1, 0, 0.1f}, new int[] {10, 10}, new float[] {0, 0, 1, 1}, true, false, paint, false);
		ribbon.addHtmlLabel("ribbonLabel", this, paint, -1, new float[] {0, 0});
		ribbon.addLabel("ribbonValue", "ribbonLabel", paint);
		ribbon.setAllVisible(true);
		tables = new ValueTable[] {new ValueTable(this, this, charts)};
		ProgressBar progress = new ProgressBar(this);
		renderer = new SceneRenderer(this, new float[] {1}, new ProgressBar[] {progress}, tables, charts);
		glView = findViewById(R.id.glView);
		// GLSurfaceView requires the client version to be set before setRenderer.
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(renderer);

		engine = new ScriptEngine(this);
		// Phase 1 handlers run while the script loads, so they must be registered before
		// loadChapters.
		registerCommands();
		engine.loadChapters(this, MathUtils.splitMemberSpec(getIntent().getStringExtra("lessonFileName"), "startLesson", "")[0]);

		plot = ribbon;
		// plot ends as the last layer other than the ribbon in the layers' iteration order; with
		// only the ribbon it stays the ribbon.
		for (Plot layer : charts[0].layers.values()) if (layer != ribbon) plot = layer;
		charts[0].showAll();
		FrameLayout chart = findViewById(R.id.chart);
		chart.addView(charts[0]); chart.addView(charts[0].table);
		// Built after loadChapters, so getCurrentInfo already reflects the loaded script.
		editor = new LessonEditor(this, engine.getCurrentInfo(), tables, renderer, engine, charts, plot, renderer.models,
				getExternalFilesDir("lessons"), text, findViewById(R.id.lessonEdit));
		// The third button shows no text and carries the tag "chapter"; applyChapter later writes
		// the chapter title into it.
		bars[0] = MathUtils.createEditBar(this, charts, new String[] {"prev", "next", "", "tabs", "edit", "rec", "mode", "zip"},
				new String[] {"prev", "next", "chapter", "tabs", "edit", "rec", "mode", "zip"}, this::onItemClick, -1);
		((LinearLayout) findViewById(R.id.bars)).addView(bars[0].row);

		// Dragging the scene turns the camera, dragging the ribbon or a table cell the selected value.
		glView.setOnTouchListener(this::onTouch);
		// The ribbon label and every table cell share onTouch, which turns their drags into value
		// changes.
		ribbon.htmlLabels.get("ribbonLabel").view.setOnTouchListener(this::onTouch);
		for (ValueTable.Row row : tables[0].rows.values()) for (TextView cell : row.cells) cell.setOnTouchListener(this::onTouch);
	}

	void on(String command, String operator, int count, int wait, int phase, StringArrayPredicate handler)
	{
		// Packs count, wait index and phase into one array in that order.
		engine.registerCommand(command, operator, handler, new int[] {count, wait, phase});
	}

	/** Runs a handler that only touches the renderer on the GL thread. */
	boolean gl(Runnable runnable)
	{
		glView.queueEvent(runnable);
		// Returns true at once, so a handler reports success before the queued runnable has run.
		return true;
	}

	/** One unit of the blend time token is ten frames, as in the engine's wait. */
	int frames(String[] tokens)
	{
		// Reads the third token; for example " 1.5" becomes 15 frames.
		return (int) (Float.parseFloat(MathUtils.stripSpaces(tokens[2])) * 10);
	}

	float[] camera()
	{
		// copyOf pads with zeros or truncates to eight floats; element 7 is then taken from
		// cameraState so the tween starts from the current camera pose.
		float[] state = Arrays.copyOf(renderer.getState(), 8);
		state[7] = renderer.cameraState[7];
		return state;
	}

	/** The script commands, each with its token count, wait-token index and phase. */
	void registerCommands()
	{
		// phase 1: run while the script loads
		on("chapter", "set", 4, -1, 1, engine::addActor);
		on("section", "set", 4, -1, 1, engine::addScene);
		on("label", "set", 4, -1, 1, t -> { LabelTable.putLabel(MathUtils.stripSpaces(t[2]), t[3]); return true; });
		on("variable", "setFloat", 4, -1, 1, engine::setVariableFloat);
		on("variable", "setInt", 4, -1, 1, engine::setVariableInt);
		on("variable", "setString", 4, -1, 1, engine::setVariableString);
		on("textStyle", "set", 4, -1, 1, engine::setTextStyle);
		on("skipMode", "set", 3, -1, 1, engine::setSkipMode);
		on("position", "set", 4, -1, 1, engine::setPosition);
		on("sceneSize", "set", 4, -1, 1, engine::setSceneSize);
		on("flag", "on", 4, -1, 1, engine::setFlagOn);
		on("flag", "off", 4, -1, 1, engine::setFlagOff);
		on("actorFlag", "on", 4, -1, 1, engine::setActorFlagOn);
		on("actorFlag", "off", 4, -1, 1, engine::setActorFlagOff);
		on("sprite", "add", 7, -1, 1, t -> {
			String key = MathUtils.stripSpaces(t[2]);
			// At most three lights are kept, and a key already present keeps its first renderer;
			// the sprite is added to the engine either way.
			if (!renderer.lights.containsKey(key) && renderer.lights.size() < 3) renderer.lights.put(key, new GlRenderer(t));
			return engine.addSprite(t);
		});
		on("model", "addStlSet", 7, -1, 1, renderer::addStlSet);
		on("model", "addRackSet", 7, -1, 1, renderer::addRackSet);
		on("model", "addPencilSet", 7, -1, 1, renderer::addPencilSet);
		on("model", "addSphereSet", 7, -1, 1, renderer::addSphereSet);
		on("model", "addPinionSet", 7, -1, 1, renderer::addPinionSet);
		on("model", "addFlatRackSet", 7, -1, 1, renderer::addFlatRackSet);
		on("model", "addRack", 7, -1, 1, t -> renderer.addScrewView(t, bars));
		on("model", "addSphere", 7, -1, 1, t -> renderer.addBeamBendView(t, bars));
		on("model", "addStl", 7, -1, 1, t -> renderer.addSmithChart(t, bars));
		on("model", "addPencil", 7, -1, 1, t -> renderer.addGearDrive(t, bars));
		on("model", "addPinion", 7, -1, 1, t -> renderer.addBeamDesigner(t, bars));
		on("model", "addDefaultStl", 3, -1, 1, renderer::addDefaultStl);
		on("model", "addDefaultRack", 3, -1, 1, renderer::addDefaultRack);
		on("model", "addDefaultPinion", 3, -1, 1, renderer::addDefaultPinion);
		on("model", "addDefaultFlatRack", 3, -1, 1, renderer::addDefaultFlatRack);
		on("model", "addDefaultSphere", 3, -1, 1, renderer::addDefaultSphere);
		on("model", "addDefaultPencil", 3, -1, 1, renderer::addDefaultPencil);
		on("model", "schedule", 3, -1, 1, t -> renderer.scheduleModel(t[2]));

		// phase 0: played one per frame
		on("view", "set", 4, 2, 0, t -> gl(() -> renderer.cameraTween = new Tween(camera(), MathUtils.parseFloatList(t[3]), frames(t), "F0")));
		on("modelAngle", "setFunction", 4, -1, 0, t -> gl(() -> renderer.updateMotion(MathUtils.stripSpaces(t[2]), MathUtils.parseFloatList(t[3]), 100)));
		// Stores a per-frame step in placement[3]; a time of 2 gives 20 frames and a step of 0.05.
		on("model", "fadeIn", 4, 2, 0, t -> gl(() -> renderer.models.get(MathUtils.stripSpaces(t[3])).placement[3] = 1f / frames(t)));
		on("values", "set", 5, 2, 0, t -> {
			// name>value pairs as LessonEditor.buildValuesCommand writes them; a disabled row leaves an empty pair
			for (String pair : MathUtils.stripSpaces(t[4]).split("/"))
			{
				// For example "a>1.5/b>2" offsets row a by 1.5 and row b by 2. An empty pair or
				// "a>" splits into one element and is skipped.
				String[] nameValue = pair.split(">");
				if (nameValue.length != 2) continue;
				tables[0].setRowOffset(nameValue[0], Float.parseFloat(nameValue[1]));
				// Each named row is reset right after its offset is set.
				tables[0].resetByName(nameValue[0]);
			}
			return true;
		});
		on("visibility", "set", 3, -1, 0, t -> { charts[0].applyCommands(t); return true; });
		on("ribbonFunction", "set", 3, -1, 0, t -> tables[0].selectByName(MathUtils.stripSpaces(t[2]), charts));
		on("lessonText", "begin", 4, 2, 0, t -> { text.setText(Html.fromHtml(t[3])); return true; });
		// The token names the stop reason; onItemClick clears "buttonClick" when next is pressed.
		on("lesson", "wait4", 3, -1, 0, t -> { if (!skip) engine.requestStop(MathUtils.stripSpaces(t[2])); return true; });
		// Clamped so that repeated ends never move past the last scene.
		on("section", "end", 2, -1, 0, t -> { engine.chapterIndex = Math.min(engine.chapterIndex + 1, engine.scenes.size() - 1); return true; });
		// The handler succeeds only when the jump returns an index of 0 or more.
		on("chapter", "goto", 3, -1, 0, t -> engine.jumpToChapter(engine.findActorIndex(t[2])) >= 0);
		on("model", "setValue", 4, -1, 0, renderer::setModelValue);
		on("model", "setTransform", 5, -1, 0, renderer::setModelTransform);
		on("model", "setOption", 4, -1, 0, renderer::setModelOption);
		on("model", "isReady", 3, -1, 0, renderer::isModelReady);
		on("model", "isMoving", 3, -1, 0, renderer::isModelMoving);
		on("model", "exportStl", 5, -1, 0, t -> renderer.exportStl(getExternalFilesDir("export"), t));
		on("light", "set", 3, -1, 0, renderer::setAmbientLight);
		on("zoomPath", "set", 3, -1, 0, renderer::setZoomPath);
		on("tags", "set", 3, -1, 0, t -> { charts[0].setTags(t); return true; });
		on("labels", "enable", 3, -1, 0, t -> { plot.setTextEnabled(MathUtils.stripSpaces(t[2])); return true; });
	}

	/** Applies the snapshot that addScene took of the chapter: title, text style, skip mode, flags, lights and camera. */
	void applyChapter(int chapter)
	{
		final ScriptEngine.Scene scene = engine.scenes.get(chapter);
		((TextView) bars[0].row.findViewWithTag("chapter")).setText(Html.fromHtml(engine.getCurrentInfo()[1]));
		skip = scene.skipMode;
		// Colour components run from 0 to 1 and are scaled to 0..255; 0.5 becomes 127, as the cast
		// truncates.
		text.setTextColor(Color.rgb((int) (255 * scene.textColor[0]), (int) (255 * scene.textColor[1]), (int) (255 * scene.textColor[2])));
		text.setVisibility(scene.textMode.equals("hidden") ? View.GONE : View.VISIBLE);
		// size[0] is the maximum height in pixels; size[1] multiplies a base text size of 16, so
		// "1.5" gives 24.
		text.setMaxHeight((int) Float.parseFloat(scene.size[0]));
		text.setTextSize(16 * Float.parseFloat(scene.size[1]));
		gl(() -> {
			for (Map.Entry<String, float[]> flag : scene.flags.entrySet())
			{
				String name = MathUtils.stripSpaces(flag.getKey());
				// Sets a small positive or negative step in placement[3] depending on the flag's
				// first value; flag names with no model are ignored.
				if (renderer.models.containsKey(name)) renderer.models.get(name).placement[3] = flag.getValue()[0] > 0 ? 0.01f : -0.01f;
			}
			for (Map.Entry<String, GlRenderer.ShaderState> sprite : scene.sprites.entrySet())
			{
				GlRenderer light = renderer.lights.get(sprite.getKey());
				if (light != null) light.switchState(sprite.getValue(), 100);
			}
			// The camera moves to the chapter's stored position over 100 frames.
			renderer.cameraTween = new Tween(camera(), scene.position, 100, "F0");
		});
	}

	boolean onItemClick(String tag)
	{
		TextView cell = bars[0].row.findViewWithTag(tag);
		if (tag.equals("prev")) engine.jumpToChapter(engine.getChapterIndex() - 1);
		if (tag.equals("next"))
		{
			// While recording, the chapter being left is exported before playback moves on.
			if (editor.isRecording()) editor.exportChapter(engine.getChapterIndex());
			// Lifts a wait4 stop whose reason token was buttonClick.
			engine.clearStopReason("buttonClick");
		}
		if (tag.equals("chapter")) showChapters();
		if (tag.equals("tabs")) showTab(charts[0].tabs.advance(1));
		if (tag.equals("edit")) editor.toggleEditing(cell);
		if (tag.equals("rec")) editor.toggleRecording(cell);
		if (tag.equals("mode")) editor.applyDisplayMode(cell);
		if (tag.equals("zip")) zip();
		return true;
	}

	void showTab(String tab)
	{
		tablesView.removeAllViews();
		// The buttons tab stays empty unless a second bar has been set in bars[2].
		if (tab.equals("buttons") && bars[2] != null) tablesView.addView(bars[2].row);
		if (tab.equals("views")) tablesView.addView(editor.table);
		if (tab.equals("table")) tablesView.addView(tables[0].table);
	}

	/** The chapter list; the last scene is the footer's "lastSection", which has no chapter of its own. */
	void showChapters()
	{
		tablesView.removeAllViews();
		// Stops one short of the last scene, which has no chapter of its own.
		for (int i = 0; i < engine.scenes.size() - 1; i++)
		{
			TextView[] cells = {new TextView(this), new TextView(this), new TextView(this)};
			cells[0].setText(engine.getChapterName(i));
			cells[1].setText(Html.fromHtml(engine.getChapterLabel(i)));
			editor.applyEntryColor(i, cells);
			TableRow row = new TableRow(this);
			for (TextView cell : cells) row.addView(cell);
			final int chapter = i;
			// After the jump the current tab is shown again, which replaces this list.
			row.setOnClickListener(v -> { engine.jumpToChapter(chapter); showTab(charts[0].tabs.current()); });
			tablesView.addView(row);
		}
	}

	/** Packs the files the editor wrote. */
	void zip()
	{
		File[] files = getExternalFilesDir("lessons").listFiles();
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) paths[i] = files[i].getPath();
		MathUtils.zipFiles(paths, new File(getExternalFilesDir("export"), "lessons.zip").getPath());
	}

	@Override
	public void onClick(View view)
	{
		// The second bar gets the click only when the main bar did not handle it; every click also
		// updates the table's row selection.
		if (!bars[0].onTagClick(view) && bars[2] != null) bars[2].onViewClick(view);
		tables[0].selectRowForView(view, charts);
	}

	boolean onTouch(View view, MotionEvent event)
	{
		// Deltas are taken on every event, but only ACTION_MOVE uses them, so the jump from the
		// previous gesture's last point on ACTION_DOWN is ignored.
		float dx = event.getX() - touchX, dy = event.getY() - touchY;
		touchX = event.getX(); touchY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// A quarter of each pixel delta: vertical drags change camera element 3, horizontal
			// drags element 4.
			if (view == glView) { renderer.cameraState[3] += dy / 4; renderer.cameraState[4] += dx / 4; }
			else if (tables[0].rows.size() > 0) tables[0].adjustCurrent(dx / 1000);
		}
		// A clickable table cell still takes its click; the scene and the ribbon keep the whole drag.
		return !view.isClickable();
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The raw accelerometer values go to the renderer unchanged.
		renderer.rotateModels(event.values);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override protected void onResume()
	{
		super.onResume();
		glView.onResume();
		handler.post(pump);
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Registered here and unregistered in onPause, alongside the pump, so sensor input and
		// script playback stop while the activity is hidden.
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override protected void onPause()
	{
		super.onPause();
		glView.onPause();
		handler.removeCallbacks(pump);
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
	}
}
