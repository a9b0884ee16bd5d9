/*
 * Robolectric tests of the lesson screen playing a four-chapter lesson through LessonHost. The
 * lesson defines variables and labels, places a beam, two cubes and a gear pair, and gives each
 * chapter its own camera, values, flags, light, text style and skip mode. At the end it loops back
 * to the first chapter. LessonEditorJobsTest uses the same lesson. Each test opens it under its
 * own asset name and plays to the first wait. It then taps buttons, drags views, sends sensor
 * events or runs frames, and reads the renderer, the tables and the text that result.
 */
package elvario.android.gearView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.chart.Plot;
import app.chart.ValueTable;
import app.jalvalio.GearGeometry;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class gLessonActivityTest
{
	/** Four chapters over a bending beam and two cubes, in the form LessonEditor writes. */
	static final String LESSON = String.join("\n",
			"// test lesson",
			"variable,setFloat,textTime,1",
			"variable,setFloat,viewBlendTime,1",
			"variable,setFloat,fadeBlendTime,1",
			"variable,setFloat,valueBlendTime,1",
			"variable,setFloat,Speed,1",
			"variable,setFloat,radiants,1",
			"variable,setString,vis.line,line",
			"label,set,force,Force#F#=#%.0f#N#1000",
			"label,set,distance,Distance#l#=#%.0f#mm#500",
			"label,set,length,Length#L#=#%.0f#mm#1000",
			"label,set,width,Width#b#=#%.0f#mm#40",
			"label,set,height,Height#h#=#%.0f#mm#100",
			"label,set,moment,Moment#M#=#%.1f#Nm#0",
			"label,set,sigmab,Stress#s#=#%.2f#MPa#0",
			"label,set,wb,Modulus#W#=#%.0f#mm3#0",
			"label,set,Iy,Inertia#I#=#%.0f#mm4#0",
			"label,set,gain,Gain#g#=#%.0f#-#0",
			"label,set,omega,Speed#w#=#%.1f#1/s#1",
			"position,set,_,0/0/0/0/0/0/1/1",
			"textStyle,set,standard,1/1/1/1",
			"sprite,add,spot,static,white,1,0/5/5",
			"model,addSphere,beam,1,0/0/0/0/0/0,1/1/1,c1:bendBeam1/c1:bendBeam2/c1:bendBeam3/c1:fieldStandard/c1:arrowRed/c1:arrowGreen/c1:arrowCyan",
			"model,schedule,beam",
			"model,addStlSet,cube,1,stlModels/cube.txt,0/0/0/0/0/0,c1:stlModelRed",
			"model,schedule,cube",
			"model,addStlSet,spare,1,stlModels/cube.txt,0/0/0/0/0/0,c1:stlModelBlue",
			"label,set,b,Face width#b#=#%.1f#mm#6",
			"label,set,beta,Helix angle#beta#=#%.1f#deg#0",
			"label,set,x1,Shift pinion#x1#=#%.2f#-#0",
			"label,set,x2,Shift wheel#x2#=#%.2f#-#0",
			"label,set,z1,Teeth pinion#z1#=#%.0f#-#9",
			"label,set,z2,Teeth wheel#z2#=#%.0f#-#18",
			"model,addPencil,gs1,1,1/9/18/6/0/0/0/4,0/0/0/0/0/0,c1:pinionDefault/c1:pinionDefault/c1:pencilRed/l1:yellow/l1:yellow/t1:millimeterPaper/l1:red/l1:white",
			"",
			"section,begin",
			"chapter,set,intro,{Introduction}",
			"view,set,1,0/0/0/10/20/0/1/1",
			"model,fadeIn,1,cube",
			"modelAngle,setFunction,sinus,1/0/30/0",
			"section,set,000,0",
			"values,set,1,F0,length>1000/distance>250/force>2000",
			"visibility,set,allOff/on/line",
			"ribbonFunction,set,force",
			"lessonText,begin,%textTime%,{First <b>text</b>}",
			"lesson,wait4,buttonClick",
			"section,end",
			"section,begin",
			"chapter,set,second,{Second chapter}",
			"section,set,001,-1",
			"values,set,1,F0,beta>10",
			"delay,set,3",
			"lessonText,begin,0,{Second text}",
			"lesson,wait4,buttonClick",
			"section,end",
			"section,begin",
			"chapter,set,third,{Third chapter}",
			"flag,off,_,cube",
			"sprite,add,spot,F1,red,2,0/5/5",
			"position,set,_,1/2/3/0/0/0/2/1",
			"textStyle,set,hidden,1/0/0/1",
			"sceneSize,set,300,2",
			"skipMode,set,true",
			"section,set,002,-1",
			"lessonText,begin,1,{Third text}",
			"lesson,wait4,buttonClick",
			"section,end",
			"section,begin",
			"chapter,set,fourth,{Fourth chapter}",
			"textStyle,set,standard,1/1/1/1",
			"skipMode,set,false",
			"section,set,003,-1",
			"model,exportStl,1,cube,cube.stl",
			"model,exportStl,1,nothing,none.stl",
			"model,isReady,nothing",
			"model,isMoving,nothing",
			"lessonText,begin,1,{Fourth text}",
			"lesson,wait4,buttonClick",
			"section,end",
			"",
			"section,set,lastSection,-1",
			"chapter,goto,intro",
			"lesson,finish", "");

	static LessonHost lesson(String name) throws Exception
	{
		// The name gives each test its own asset and its own lesson files in the editor's
		// directory.
		return LessonHost.openScript(name, LESSON);
	}

	static String title(LessonHost host)
	{
		// The chapter title is the view tagged "chapter" in the first bar's row.
		return ((TextView) host.activity.bars[0].row.findViewWithTag("chapter")).getText().toString();
	}

	static String text(LessonHost host)
	{
		return host.activity.text.getText().toString();
	}

	static void drag(View view, float dx, float dy)
	{
		// Down at (100, 100) at time 0, then a move by (dx, dy) at time 10; no ACTION_UP is sent.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
	}

	@Test
	public void opensTheLessonWithItsModelsTextAndTitleAndStopsAtTheWait() throws Exception
	{
		LessonHost host = lesson("open.txt").play();
		// The sphere is expected to add its parts under the model's name, such as beam.beam1.
		assertTrue(host.activity.renderer.models.containsKey("beam.beam1"));
		assertTrue(host.activity.renderer.scheduleSet.containsValue("cube"));
		assertTrue(host.screenText().contains("Introduction\n"));
		assertTrue(host.screenText().contains("First text\n"));
		int stopped = host.activity.engine.commandPos;
		// Fifty more frames leave the command position unchanged, so the wait holds playback.
		assertEquals(stopped, host.frames(50).activity.engine.commandPos);
	}

	@Test
	public void nextPreviousChapterListAndTheLoopBack() throws Exception
	{
		LessonHost host = lesson("chapters.txt").play();
		// Twenty frames after next still show the first text: the second chapter runs delay,set,3
		// before its own text.
		host.tap("next").frames(20);
		assertEquals("First text", text(host));
		host.play();
		assertEquals("Second chapter", title(host));
		assertEquals("Second text", text(host));

		// One frame after prev, the first chapter is back.
		host.tap("prev").frames(1);
		assertEquals("Introduction", title(host));
		assertEquals("First text", text(host.play()));

		host.tap("Introduction");
		// One list entry for each of the four chapters.
		assertEquals(4, host.activity.tablesView.getChildCount());
		host.tap("fourth").play();
		assertEquals("Fourth chapter", title(host));
		assertEquals("Fourth text", text(host));

		// Next in the last chapter runs chapter,goto,intro, so the lesson starts over.
		host.next();
		assertEquals("Introduction", title(host));
		assertEquals("First text", text(host));
	}

	@Test
	public void valuesFromScriptTabsButtonsRowsAndDrag() throws Exception
	{
		LessonHost host = lesson("values.txt");
		Plot bend = host.activity.charts[0].layers.get("bend");
		// The line tag is added before playing, so visibility,set,allOff/on/line has a tag to
		// show.
		bend.addPolygon("line", new Paint());
		host.play();
		ValueTable table = host.activity.tables[0];
		TextView ribbon = host.activity.charts[0].layers.get("ribbon").htmlLabels.get("ribbonLabel").view;
		// 2000 comes from force>2000 in chapter one's values line.
		assertEquals(2000, table.getValue("force", 0), 0);
		assertTrue(bend.isTagVisible("line"));
		// ribbonFunction,set,force makes the ribbon label read the force label's name.
		assertEquals("Force", ribbon.getText().toString());

		// Each tap of tabs moves on: first the bar row, then the value table, then the editor
		// table.
		host.tap("tabs");
		assertTrue(host.activity.bars[2].row.isShown());
		// "l" is the distance label's symbol, and tapping it moves the ribbon to Distance.
		host.tap("l");
		assertEquals("Distance", ribbon.getText().toString());
		host.tap("tabs");
		assertTrue(table.table.isShown());
		// The second cell of the force row moves the ribbon back to force.
		table.rows.get(table.indexOf("force")).cells[1].performClick();
		assertEquals("Force", ribbon.getText().toString());
		host.tap("tabs");
		assertFalse(table.table.isShown());
		assertTrue(host.activity.editor.table.isShown());

		// Dragging the ribbon 100 px to the right sets the force to 9000.
		drag(ribbon, 100, 0);
		float force = table.getValue("force", 0);
		assertEquals(9000, force, 0);
		// With 9000, moment is 9000 × 0.75 = 6750; stress uses 40 × 100 × 100 / 6 ≈ 66667 from the
		// width and height defaults, so 9000 × 750 / 66667 ≈ 101.25.
		assertEquals(force * 0.75f, table.getValue("moment", 0), 0.01f);
		assertEquals(force * 750 / (40 * 100 * 100 / 6f), table.getValue("sigmab", 0), 0.001f);

		host.next();
		// beta>10 in chapter two sets 10 degrees, and the pinion gets 0.1745, which is 10° in
		// radians.
		assertEquals(10, table.getValue("beta", 0), 0.001f);
		Object drive = host.activity.renderer.gearSets.get("gs1");
		assertEquals(0.1745f, ((GearGeometry) ReflectionHelpers.getField(drive, "pinionGear")).helixAngle, 0.0001f);
		// the wheel holds the opposite hand
		assertEquals(-0.1745f, ((GearGeometry) ReflectionHelpers.getField(drive, "wheelGear")).helixAngle, 0.0001f);
	}

	@Test
	public void dragTurnsTheCameraScriptSetsCameraAndMotionAndTheSensorTurnsTheModels() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the lesson opens, so the activity finds it when it
		// starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		LessonHost host = lesson("camera.txt").play();
		SceneRenderer renderer = host.activity.renderer;
		// The tween's target is what view,set gave; the state has reached 10 and 20 at indices 3
		// and 4.
		assertArrayEquals(new float[] {0, 0, 0, 10, 20, 0, 1, 1}, renderer.cameraTween.getTarget(), 0);
		assertArrayEquals(new float[] {10, 20}, Arrays.copyOfRange(renderer.getState(), 3, 5), 0.001f);
		assertEquals("sinus", renderer.motionCurve.mode);
		// Mode and parameters as modelAngle,setFunction,sinus,1/0/30/0 gave them.
		assertArrayEquals(new float[] {1, 0, 30, 0}, renderer.motionCurve.params, 0);

		float[] before = renderer.modelMatrix.clone();
		// Right after the drag, cameraState[3] still holds 10; one frame later it is 0 and the
		// model matrix has changed.
		drag(host.activity.glView, 0, 40);
		assertEquals(10, renderer.cameraState[3], 0);
		host.frames(1);
		assertEquals(0, renderer.cameraState[3], 0);
		assertFalse(Arrays.equals(before, renderer.modelMatrix));

		shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(1).build());
		// The sensor values reach the cube's angles unchanged.
		assertArrayEquals(new float[] {1, 2, 3}, renderer.models.get("cube").angles, 0);

		// In Sensor mode the next values are followed over time; 150 frames bring pitch and roll
		// within 0.3 of -3 and -2.
		renderer.setModelTransform(new String[] {"model", "setTransform", "cube", "Sensor", "1/1/1/1/1/1"});
		shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {-3, 0, -2}).setTimestamp(2).build());
		host.frames(150);
		assertEquals(-3, (float) ReflectionHelpers.getField(renderer.models.get("cube"), "pitch"), 0.3f);
		assertEquals(-2, (float) ReflectionHelpers.getField(renderer.models.get("cube"), "roll"), 0.3f);
	}

	@Test
	public void aNewChapterAppliesItsFlagsLightsCameraTextStyleAndSkipMode() throws Exception
	{
		// Plays the first two chapters, so the next tap starts the third.
		LessonHost host = lesson("state.txt").play().next();
		assertEquals("Second text", text(host));
		// Only two frames run, so these states must be in place soon after the chapter starts, not
		// after all its lines have played.
		host.tap("next").frames(2);
		SceneRenderer renderer = host.activity.renderer;
		assertEquals("Third chapter", title(host));
		// flag,off on the cube sets placement[3] to -0.01.
		assertEquals(-0.01f, renderer.models.get("cube").placement[3], 0);
		assertEquals("F1", renderer.lights.get("spot").state.stateName);
		// textStyle hidden hides the text and sceneSize 300 caps its height at 300.
		assertEquals(View.GONE, host.activity.text.getVisibility());
		assertEquals(Color.RED, host.activity.text.getCurrentTextColor());
		assertEquals(300, host.activity.text.getMaxHeight());
		assertEquals(32, host.activity.text.getTextSize(), 0);

		host.play();
		assertEquals("Fourth text", text(host));
		// The fourth chapter's standard style shows the text again.
		assertEquals(View.VISIBLE, host.activity.text.getVisibility());
		host.frames(110);
		// After 110 frames the camera has reached the first three values and the seventh, 2, of
		// position,set,_,1/2/3/0/0/0/2/1.
		assertArrayEquals(new float[] {1, 2, 3}, Arrays.copyOf(renderer.cameraState, 3), 0.001f);
		assertEquals(2, renderer.cameraState[6], 0.001f);
	}

	@Test
	public void eachFramePlaysOneCommandAndDrawsTheScheduledModels() throws Exception
	{
		LessonHost host = lesson("frames.txt").play().tap("next");
		int position = host.activity.engine.commandPos;
		host.frames(3);
		// Three frames advance playback by exactly three commands.
		assertEquals(position + 3, host.activity.engine.commandPos);

		SceneRenderer renderer = host.activity.renderer;
		// The cube is scheduled, so its placement changes over the frames; spare is added but
		// never scheduled, so its placement[0] stays 0 despite the 0.1.
		renderer.models.get("cube").placement[3] = -0.1f;
		renderer.models.get("spare").placement[3] = 0.1f;
		host.frames(2);
		assertEquals(0.8f, renderer.models.get("cube").placement[0], 0.0001f);
		assertEquals(0, renderer.models.get("spare").placement[0], 0);
	}
}
