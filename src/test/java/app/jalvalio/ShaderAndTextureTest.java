/*
 * Checks the renderer's GL side under Robolectric. A shadow of GLES20 records the program in use
 * and the bound texture at each glDrawArrays call, and drawn() searches those records. The first
 * test adds a textured and a coloured model, sets up the surface, clears the records and draws one
 * frame. It then checks the four linked programs and which of them drew with which texture. The
 * other tests check that a light built from an unknown state blends into a registered one, and
 * that each shader source names the attributes and uniforms the Java looks up.
 */
package app.jalvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;
import android.widget.ProgressBar;

import app.chart.ColorPalette;
import app.chart.LabelTable;
import app.chart.RawResources;

import com.elvario.android.R;

import elvario.android.gearView.SceneRenderer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShaderAndTextureTest.RecordingGLES20.class)
public class ShaderAndTextureTest
{
	/** Robolectric's GLES20 with each draw call recorded as {program in use, bound texture}. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 extends ShadowGLES20
	{
		/**
		 * Static because shadow methods are static; the values carry over between tests, so draws
		 * is cleared before the frame under test.
		 */
		static int program;
		static int texture;
		static List<int[]> draws = new ArrayList<int[]>();

		@Implementation
		protected static void glUseProgram(int id)
		{
			// Only the latest id is kept, so each draw is paired with whatever program was last in
			// use.
			program = id;
		}

		@Implementation
		protected static void glBindTexture(int target, int id)
		{
			// The target is not kept; any bind counts as the current texture.
			texture = id;
		}

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count)
		{
			// A new array per draw, so later binds do not change what was recorded.
			draws.add(new int[]{program, texture});
		}
	}

	static boolean drawn(int program, int texture)
	{
		for (int[] draw : RecordingGLES20.draws)
		{
			// A texture of -1 matches any texture, for models drawn by colour.
			if (draw[0] == program && (texture == -1 || draw[1] == texture)) return true;
		}
		return false;
	}

	@Test
	public void rendererLinksItsProgramsAndDrawsTexturedAndColouredModels() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// TableOfContents and ScriptEngine make these before any renderer exists.
		new LabelTable();
		new ColorPalette();
		// The value tables and charts are null, since these models need neither.
		SceneRenderer renderer = new SceneRenderer(context, new float[]{1}, new ProgressBar[]{new ProgressBar(context)}, null, null);
		// The first model takes the texture millimeterPaper and the second the colour pencilRed,
		// so one frame draws each kind.
		renderer.addPencilSet(new String[]{"model", "addPencilSet", "paper", "1", "1/20/8", "0/0/0/0/0/0", "t1:millimeterPaper"});
		renderer.addPencilSet(new String[]{"model", "addPencilSet", "pencil", "1", "1/20/8", "0/0/0/0/0/0", "c1:pencilRed"});
		renderer.scheduleModel("paper");
		renderer.scheduleModel("pencil");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		// Draws made during setup are dropped, so that only the frame below is checked.
		RecordingGLES20.draws.clear();
		renderer.onDrawFrame(null);

		// The programs are in a private field, read through reflection.
		Field field = SceneRenderer.class.getDeclaredField("shaderPrograms");
		field.setAccessible(true);
		int[] programs = (int[]) field.get(renderer);
		// Four programs, one for each shader pair the last test reads.
		assertEquals(4, programs.length);
		for (int program : programs) assertNotEquals(0, program);
		int[] paperTextures = TextureManager.getTextureIds("millimeterPaper");
		// The model holds the very array TextureManager returns, not a copy.
		assertSame(paperTextures, renderer.models.get("paper").textureIds);
		assertNotEquals(0, paperTextures[7]);
		// The textured model is drawn with the first program and its first texture, the coloured
		// one with the second program and any texture.
		assertTrue(drawn(programs[0], paperTextures[0]));
		assertTrue(drawn(programs[1], -1));
	}

	/** A light built with an unknown state blends from its default into a registered one. */
	@Test
	public void aLightFromAnUnknownStateBlendsIntoARegisteredOne()
	{
		new ColorPalette();
		// The sprite starts in the state "nothing", which is not registered.
		GlRenderer light = new GlRenderer(new String[] {"sprite", "add", "spot", "nothing", "white", "1", "0/5/5"});
		// The new state F1 is reached over 10, and switchState reports the switch as accepted.
		assertTrue(light.switchState(light.new ShaderState("spot", "F1", new float[] {1}, new float[] {1, 1, 1, 1}, new float[] {0, 5, 5}), 10));
		float[] values = light.computeState(90);
		// Strictly between 0 and 90 shows a value part way through the blend, not a jump to either
		// end.
		assertTrue(values[3] > 0 && values[3] < 90);
	}

	/** Robolectric compiles no GLSL, so this catches a shader that misses a name the Java looks up. */
	@Test
	public void shadersDeclareTheNamesTheJavaLooksUp()
	{
		// The names the two lit programs share; each adds what its textured or coloured path
		// needs.
		String lit = "a_Position a_Normal u_MVPMatrix u_MVMatrix u_Ambientlight u_nSpots u_Spots position intensity color ";
		Object[][] programs = {
				{R.raw.vertex_shader_01_tex, R.raw.fragment_shader_01_tex, lit + "a_TexCoordinates u_Alpha"},
				{R.raw.vertex_shader_01_col, R.raw.fragment_shader_01_col, lit + "u_Color"},
				{R.raw.line_vertex_shader, R.raw.line_fragment_shader, "a_Position u_MVPMatrix u_Color"},
				{R.raw.point_vertex_shader, R.raw.point_fragment_shader, "a_Position u_MVPMatrix u_Color u_intensity"}};
		Context context = RuntimeEnvironment.getApplication();
		for (Object[] program : programs)
		{
			// The vertex and fragment sources are joined, so a name counts if either stage
			// declares it.
			String source = RawResources.readRawText(context, (Integer) program[0]) + RawResources.readRawText(context, (Integer) program[1]);
			for (String name : ((String) program[2]).split(" "))
			{
				// (?s) lets the pattern span lines, and \b keeps a name such as u_Color from
				// matching inside a longer one.
				assertTrue(program[2] + ": " + name, source.matches("(?s).*\\b" + name + "\\b.*"));
			}
		}
	}
}
