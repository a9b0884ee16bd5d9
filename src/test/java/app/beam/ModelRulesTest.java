package app.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.chart.ColorPalette;
import app.jalvalio.GearGeometry;

import elvario.android.gearView.LessonHost;
import elvario.android.gearView.SceneRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest
{
	static SceneRenderer open(String name, String... lines) throws Exception
	{
		return ReflectionHelpers.getField(LessonHost.openScript(name, String.join("\n", lines) + "\nsection,begin\nchapter,set,one,{One}\nsection,set,000,0\n"
				+ "lesson,wait4,buttonClick\nsection,end\nlesson,finish\n").activity, "renderer");
	}

	/** The pole of the sphere is a real point, not NaN (0 times the infinite step at i = 0). */
	@Test
	public void theSphereHasNoNaNVertices() throws Exception
	{
		SceneRenderer renderer = open("sphere.txt", "label,set,r,Radius#r#=#%.1f#-#1", "label,set,k,Scale#k#=#%.2f#-#1",
				"model,addSphereSet,ball,1,2/4/8,0/0/0/0/0/0,c1:sphereDefault");
		for (float v : renderer.models.get("ball").mesh.vertices) assertTrue(Float.isFinite(v));
	}

	/** A shifted pinion of nine teeth is pointed (undercut), a plain one is not, whichever was built last. */
	@Test
	public void eachGearKeepsItsOwnUndercut()
	{
		GearGeometry shifted = new GearGeometry(9, 1, 20, 0, 1, 0);
		GearGeometry plain = new GearGeometry(9, 1, 20, 0, 0, 0);
		assertTrue(shifted.undercut);
		assertFalse(plain.undercut);
	}

	/** A rebuilt rolling pinion and wheel keep their own colour set and fade state, the paper its size and the wheel its helix hand. */
	@Test
	public void rebuildingTheGearDriveKeepsEachRollingModelsColourAndPlacement() throws Exception
	{
		SceneRenderer renderer = open("gears.txt",
				"label,set,b,Face width#b#=#%.1f#mm#6", "label,set,beta,Helix#beta#=#%.1f#deg#0",
				"label,set,x1,Shift#x1#=#%.2f#-#0", "label,set,x2,Shift#x2#=#%.2f#-#0",
				"label,set,z1,Teeth#z1#=#%.0f#-#9", "label,set,z2,Teeth#z2#=#%.0f#-#18",
				"label,set,omega,Speed#w#=#%.1f#1/s#1",
				"model,addPencil,gs1,1,1/9/18/6/0.2/0/0/4,0/0/0/0/0/0,"
						+ "c1:pinionDefault/c1:pinionDefault/c1:pencilRed/l1:white/l1:yellow/t1:millimeterPaper/l1:red/l1:white");
		InvoluteGearDrive drive = renderer.gearSets.get("gs1");
		drive.rollingWheel.placement[3] = -0.01f;
		float paperCorner = drive.paperPinion.mesh.vertices[0];
		drive.buildPinionParts();
		drive.buildWheelParts();
		assertSame(ColorPalette.getColorSet("yellow"), drive.rollingPinion.colorSet);
		assertEquals(-0.01f, drive.rollingWheel.placement[3], 0);
		assertEquals(0, drive.rollingPinion.placement[3], 0);
		assertEquals(paperCorner, drive.paperPinion.mesh.vertices[0], 1e-5f);
		assertEquals(-0.2f, drive.wheel.params.helixAngle, 1e-6f);
		assertEquals(0.2f, drive.pinion.params.helixAngle, 1e-6f);
	}
}
