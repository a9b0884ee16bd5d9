package app.beam;

import android.content.Context;

import app.chart.ChartView;
import app.chart.MathUtils;
import app.chart.TableBar;
import app.chart.Tween;
import app.chart.ValueTable;
import app.chart.ViewCycler;
import app.jalvalio.ActionLine;
import app.jalvalio.ActionLineModel;
import app.jalvalio.Cube;
import app.jalvalio.GearGeometry;
import app.jalvalio.GearWheel;
import app.jalvalio.GlRenderer;
import app.jalvalio.PencilModel;
import app.jalvalio.PolyLine;
import app.jalvalio.Scene;
import app.jalvalio.SphereModel;
import app.geometry.callbacks.ParameterControl;

import java.util.HashMap;

/**
 * Scene showing the involute gear drive: pinion, wheel, pencil, action line and helper parts.
 * Changing a parameter rebuilds the affected parts.
 */

public class InvoluteGearDrive extends Scene
{
	float driveScale = 1f, workingCentreDistance, centreDistance, gearRatio;
	float rollingPinionDiameter, rollingWheelDiameter, pinionRadius, wheelRadius;
    public float transversePressureAngle, pinionOffset, wheelOffset, pinionTeeth, wheelTeeth;

    public InvoluteGearDrive(String name, Context appContext, float modelScale, float[] sceneParams,
							 float[] origin, String partNameString, float[] placement, ValueTable[] layers,
							 ChartView[] panels, TableBar[] sheets)
    {
	    // A 1-to-1 tween gives update a curve to poll before setDriveScale is ever called, and it
	    // matches driveScale's starting value of 1.
	    driveCurve = new Tween(new float[] { 1 }, new float[] { 1 }, 200, "F0");
		this.panels = panels;
	    // partNames needs at least eight '/'-separated entries, because indexes 0 to 7 are read
	    // here and in the rebuild methods.
	    partNames = partNameString.split("/");
        init("gGearStage", name, appContext, modelScale, partNames[0], origin, sampleFunction, placement,
			"gGearStage = %f",layers);
	    this.sheets = sheets;
	    // sceneParams needs at least eight entries. Index 4 goes to the wheel negated.
	    int pinionToothCount = (int)sceneParams[1];
	    float module = sceneParams[0], faceWidth = sceneParams[3], helixAngle = sceneParams[4],
				pinionProfileShift = sceneParams[5], bottomLand = sceneParams[7];
		pinionGear = new GearGeometry(pinionToothCount, module, faceWidth, helixAngle,
				pinionProfileShift, bottomLand);
	    int wheelToothCount = (int)sceneParams[2];
		float wheelProfileShift = sceneParams[6];
	    wheelGear = new GearGeometry(wheelToothCount, module, faceWidth, -helixAngle,
				wheelProfileShift, bottomLand);
		// This must run before the parts below are built, since they read pressureAngle and the
		// rolling diameters and pitch radii it sets.
		computeGeometry(pinionGear, wheelGear);
	    pinionKey = name + ".pinion";
	    pinion = new GearWheel(pinionKey, appContext, modelScale, pinionGear, origin, pinionTransform,
				partNames[0], new float[] { 0, 0, 1, 0 }, layers, panels,
				false);
	    wheelKey = name + ".wheel";
	    wheel = new GearWheel(wheelKey, appContext, modelScale, wheelGear, origin, wheelTransform,
				partNames[1], new float[] { 0, 0, 1, 0 }, layers, panels,
				false);
		pencilKey = name + ".pencil";
		pencil = new PencilModel(pencilKey, appContext, modelScale, new float[] { 1, 6, 6 },
				origin, pencilTransform, partNames[2], new float[] { 0, 0, 1, 0 });
	    rootPinionKey = name + ".rootPinion";
	    rootPinion = new ActionLineModel(rootPinionKey, appContext, modelScale,
				new float[] { pinionGear.baseDiameter, pinionGear.toothCount, 10, 0, 5 },
				origin, rootPinionTransform,
				partNames[7], new float[] { 0, 0, 1, 0 });
		rootWheelKey = name + ".rootWheel";
	    rootWheel = new ActionLineModel(rootWheelKey, appContext, modelScale,
				new float[] { wheelGear.baseDiameter, wheelGear.toothCount, 10, 0.5f, 5 },
				origin, rootWheelTransform,
				partNames[7], new float[] { 0, 0, 1, 0 });
		rollingPinionKey = name + ".rollingPinion";
	    rollingPinion = new ActionLineModel(rollingPinionKey, appContext, modelScale,
				new float[] { rollingPinionDiameter, pinionGear.toothCount, 10, 0, 5}, origin,
				rollingPinionTransform, partNames[4], new float[] { 0, 0, 1, 0 } );
		rollingWheelKey = name + ".rollingWheel";
	    rollingWheel = new ActionLineModel(rollingWheelKey, appContext, modelScale,
				new float[] { rollingWheelDiameter, wheelGear.toothCount, 10, 0.5f, 5 }, origin,
				rollingWheelTransform, partNames[4], new float[] { 0, 0, 1, 0 });
		actionLineKey = name + ".actionLine";
	    actionLine = new ActionLine(actionLineKey, appContext, modelScale, new float[] {
				pinionGear.baseDiameter, wheelGear.baseDiameter, pinionRadius, wheelRadius, pressureAngle,
				5, 0 }, origin, actionLineTransform,
				partNames[7], new float[] { 0, 0, 1, 0 }, showActionLine);
		involutePinionKey = name + ".involutePinion";
	    involutePinion = new PolyLine(involutePinionKey, appContext, modelScale, new float[]
				{ pinionGear.baseDiameter, polyLinePinion_nSamples, 5, pinionGear.toothCount },
				origin, involutePinionTransform,
				partNames[6], new float[] { 0, 0, 1, 0 });
		paperPinionKey = name + ".paperPinion";
	    paperPinion = new Cube(paperPinionKey, appContext, modelScale,
				new float[] { pinionGear.baseDiameter * .8f },
				origin, paperTransform, partNames[5], new float[] { 0, 0, .5f, 0 });
	    pitchPointKey = name + ".pitchPoint";
	    pitchPoint = new SphereModel(pitchPointKey, appContext, modelScale, new float[] { 0.3f, 6, 8 },
				origin, pitchTransform, "c1:spherePitchPoint", new float[] { 0, 0, 1, 0 }, layers,
				false);

	    // Every row's onChanged calls refreshParts, so one edit re-creates every gear and helper
	    // part.
	    layers[0].addRow(new ParameterControl()  // face width
		{
			@Override
			public void setValue(float percent)
			{
				setB(percent);
			}

			@Override
			public String formatValue(float percent)
			{
				return labelB(percent);
			}

			@Override
			public String[] getLabels()
			{
				return MathUtils.parseTextTokens("b");
			}

			@Override
			public void onChanged()
			{
				refreshParts();
			}
		});

		layers[0].addRow(new ParameterControl()  // helix
		{
			@Override
			public void setValue(float percent)
			{
				setBeta(percent / 57.29578f);
			}

			@Override
			public String formatValue(float percent)
			{
				return labelBeta(percent);
			}

			@Override
			public String[] getLabels()
			{
				return MathUtils.parseTextTokens("beta");
			}

			@Override
			public void onChanged()
			{
				refreshParts();
			}
		});

		layers[0].addRow(new ParameterControl()  // pinion profile shift
		{
			@Override
			public void setValue(float percent)
			{
				setX1(percent);
			}

			@Override
			public String formatValue(float percent)
			{
				return labelX1(percent);
			}

			@Override
			public String[] getLabels()
			{
				return MathUtils.parseTextTokens("x1");
			}

			@Override
			public void onChanged()
			{
				refreshParts();
			}
		});

		layers[0].addRow(new ParameterControl()  // wheel profile shift
		{
			@Override
			public void setValue(float percent)
			{
				setX2(percent);
			}

			@Override
			public String formatValue(float percent)
			{
				return labelX2(percent);
			}

			@Override
			public String[] getLabels()
			{
				return MathUtils.parseTextTokens("x2");
			}

			@Override
			public void onChanged()
			{
				refreshParts();
			}
		});

		layers[0].addRow(new ParameterControl()  // pinion teeth
		{
			@Override
			public void setValue(float percent)
			{
				setZ1(percent);
			}

			@Override
			public String formatValue(float percent)
			{
				return labelZ1(percent);
			}

			@Override
			public String[] getLabels()
			{
				return MathUtils.parseTextTokens("z1");
			}

			@Override
			public void onChanged()
			{
				refreshParts();
			}
		});

		layers[0].addRow(new ParameterControl()  // wheel teeth
		{
			@Override
			public void setValue(float percent)
			{
				setZ2(percent);
			}

			@Override
			public String formatValue(float percent)
			{
				return labelZ2(percent);
			}

			@Override
			public String[] getLabels()
			{
				return MathUtils.parseTextTokens("z2");
			}

			@Override
			public void onChanged()
			{
				refreshParts();
			}
		});

		layers[0].addRow(new ParameterControl()  // Omega
		{
			@Override
			public void setValue(float percent)
			{
				setOmega(percent);
			}

			@Override
			public String formatValue(float percent)
			{
				return labelOmega(percent);
			}

			@Override
			public String[] getLabels()
			{
				return MathUtils.parseTextTokens("omega");
			}

			@Override
			public void onChanged()
			{
				refreshParts();
			}
		});

		sheets[2] = layers[0].buildButtonBar(panels, new String[] { "" });
		panels[0].tabs = new ViewCycler(new String[]
				{ "noBar", "buttons", "table", "views" });
    }

	/**
	 * For each part in this scene, register a key to the part list map.
	 *
	 * @param sceneName name of the scene. We will generate keys with this prefix
	 * @param partMap map of keys for each part.
	 * @param partDefs the initial part definitions.
	 *
	 * @return always true
	 */

	public static boolean registerKeys(String sceneName, HashMap<String, float[]> partMap,
			float[] partDefs)
	{
		// Every key maps to the same partDefs array. The suffixes must match the keys built in the
		// constructor.
		partMap.put(sceneName + ".pitchPoint", partDefs);
		partMap.put(sceneName + ".pinion", partDefs);
		partMap.put(sceneName + ".wheel", partDefs);
		partMap.put(sceneName + ".pencil", partDefs);
		partMap.put(sceneName + ".rootPinion", partDefs);
		partMap.put(sceneName + ".rootWheel", partDefs);
		partMap.put(sceneName + ".rollingPinion", partDefs);
		partMap.put(sceneName + ".rollingWheel", partDefs);
		partMap.put(sceneName + ".actionLine", partDefs);
		partMap.put(sceneName + ".involutePinion", partDefs);
		partMap.put(sceneName + ".paperPinion", partDefs);
		return true;
	}

	/**
	 * Set current and new drive scale for animation.
	 *
	 * @param newDriveScale drive scale to use
	 * @param nSteps number of animation update steps
	 */

	public void setDriveScale(float newDriveScale, int nSteps)
	{
		// If the new value equals the current scale, any tween already running is kept.
		if (driveScale != newDriveScale)
		{
			driveCurve = new Tween(new float[]{ driveScale }, new float[]{ newDriveScale },
					nSteps, "F0");
		}
	}

	/**
	 * Compute all drive geometry parameters from the current gear geometry.
	 */

	void computeGeometry(GearGeometry pinion, GearGeometry wheel)
	{
	    float module = pinion.module;
		float helixAngle = pinion.helixAngle, transverseAngle = pinion.transversePressureAngle,
				normalPressureAngle = pinion.pressureAngle, pinionShift = pinion.profileShift,
				wheelShift = wheel.profileShift;
        transversePressureAngle = transverseAngle;
	    // These hold the tooth counts that setZ1 and setZ2 store in toothCount.
	    pinionTeeth = pinion.toothCount;
	    wheelTeeth = wheel.toothCount;
		// Solve inv(aw) = inv(at) + 2 (x1 + x2) tan(an) / (z1 + z2) for the working pressure angle.
	    float workingInvolute = MathUtils.tanMinusX(transverseAngle)
				+ (pinionShift + wheelShift) * 2 / (pinionTeeth + wheelTeeth) * Scene.tangent(normalPressureAngle);
		// When the right side is not positive, nothing below is updated and every derived field
		// keeps its previous value. At construction that leaves them at zero for the parts built
		// next.
		if (workingInvolute > 0)
		{
			pressureAngle = MathUtils.solveTangentEquation(workingInvolute);
			centreDistance = module * (pinionTeeth + wheelTeeth) / 2 / Scene.cosine(helixAngle);
			// Profile shift changes the working pressure angle, and this line rescales centreDistance
			// by cos(transverse) / cos(working). With zero total shift the two angles match and
			// workingCentreDistance equals centreDistance.
			workingCentreDistance = centreDistance * Scene.cosine(transversePressureAngle)
					/ Scene.cosine(pressureAngle);
			// The ratio is negative, so the wheel turns opposite to the pinion. With z1 = 9 and z2
			// = 18 it is -2, the rolling diameters come out as 2/3 and 4/3 of
			// workingCentreDistance, and pinionRadius + wheelRadius equals workingCentreDistance.
			gearRatio = -wheelTeeth / pinionTeeth;
			rollingPinionDiameter = workingCentreDistance * 2 / (1 - gearRatio);
			rollingWheelDiameter = -gearRatio * rollingPinionDiameter;
			pinionRadius = rollingPinionDiameter / 2f;
			wheelRadius = rollingWheelDiameter / 2f;
			// Start angle in degrees. It is the working pressure angle plus the second coordinate
			// of the first profile point, both converted from radians.
			pinionOffset = pressureAngle * 180 / PI + 180 / PI * pinion.profileCurve[0][1];
			// Dividing by the negative ratio flips the sign of the wheel's start angle and scales
			// it by z1 / z2.
			wheelOffset = pinionOffset / gearRatio;
			// With an even wheel tooth count the wheel turns a further half tooth pitch, 180 / z2
			// degrees. For z2 = 18 that is 10 degrees.
			if ((wheelTeeth % 2) == 0)
				wheelOffset += 180 / wheelTeeth;
		}
	}

  	/**
	 * Called each animation frame: advances the drive scale animation and
	 * recomputes the drive geometry.
	 */

	@Override
	public void update(float[] thetas, float[] drawParams, float[] evalParams,
			HashMap<String, GlRenderer> parts, float progress, float periodSeconds, int[] ip)
	{
		// Once the tween finishes, the scale stays at its last value.
		if (!driveCurve.isFinished())
	    	driveScale = driveCurve.getCurrent()[0];
		// This recomputes from the built parts' params, not from pinionGear and wheelGear. A
		// setter change reaches the transforms only after refreshParts rebuilds the gears.
		computeGeometry(pinion.params, wheel.params);
	}

	/**
	 * Register the current set of parts into the global parts list map.
	 *
	 * @param partMap map of key to part segment.
	 *
	 * @return always true
	 */

	@Override
	public boolean register(HashMap<String, Scene> partMap)
	{
		// The rebuild methods and rebuildActionLine write into this map, so it must be set before
		// any of them run.
		elementMap = partMap;
		partMap.put(sceneName, this);
		partMap.put(pinionKey, pinion);
		partMap.put(wheelKey, wheel);
		partMap.put(pencilKey, pencil);
		partMap.put(rootPinionKey, rootPinion);
		partMap.put(rootWheelKey, rootWheel);
		partMap.put(rollingPinionKey, rollingPinion);
		partMap.put(rollingWheelKey, rollingWheel);
		partMap.put(actionLineKey, actionLine);
		partMap.put(involutePinionKey, involutePinion);
		partMap.put(paperPinionKey, paperPinion);
		partMap.put(pitchPointKey, pitchPoint);
		return true;
	}

	SampleFunction pinionTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			// The pinion centre sits at -pinionRadius and the wheel centre at +wheelRadius, both
			// scaled by modelScale, so the two centres are modelScale * workingCentreDistance apart.
			return new float[] { 0, modelScale * -pinionRadius, depthOffsets[0],
					0, 0, pinionOffset + driveScale * t };
		}
	};

	SampleFunction rootPinionTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			return new float[] { 0, modelScale * -pinionRadius, depthOffsets[2],
					0, 0, pinionOffset + driveScale * t };
		}
	};

	SampleFunction involutePinionTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			// This converts the pressure angle from radians to degrees and adds a quarter turn.
			return new float[] { 0, modelScale * -pinionRadius, depthOffsets[2],
					0, 0, 360 * pressureAngle / MathUtils.TWO_PI + 90 + driveScale * t };
		}
	};

	SampleFunction wheelTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			// The wheel turns by t / gearRatio. With a ratio of -2, a pinion turn of 36 degrees
			// gives the wheel -18.
			return new float[] { 0, modelScale * wheelRadius, depthOffsets[0],
					0, 0, wheelOffset + driveScale * t / gearRatio };
		}
	};

	SampleFunction rootWheelTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			return new float[] { 0, modelScale * wheelRadius, depthOffsets[2],
					0, 0, wheelOffset + driveScale * t / gearRatio };
		}
	};

	SampleFunction rollingPinionTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			return new float[] { 0, modelScale * -pinionRadius, depthOffsets[2],
					0, 0, pinionOffset + driveScale * t };
		}
	};

	SampleFunction rollingWheelTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			return new float[] { 0, modelScale * wheelRadius, depthOffsets[2],
					0, 0, wheelOffset + driveScale * t / gearRatio };
		}
	};

	SampleFunction pencilTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			return computePencilPose(t, driveScale);
		}
	};

	SampleFunction actionLineTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			return rebuildActionLine(t, driveScale);
		}
	};

	SampleFunction paperTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			// The paper turns with the drive but without pinionOffset.
			return new float[] { 0, modelScale * -pinionRadius, depthOffsets[1], 0, 0, driveScale * t };
		}
	};

	SampleFunction pitchTransform = new SampleFunction()
	{
		public float[] sample(float t, float u)
		{
			return new float[] { 0, 0, depthOffsets[2], t/2, t/2, t/2 };
		}
	};

	/**
	 * Rebuild the action line for the given rotation angle and return the transform at the
	 * contact point on the pinion base circle.
	 *
	 * @param angle the current rotation angle
	 * @return position list
	 */

	float[] rebuildActionLine(float angle, float driveScale)
	{
		// With driveScale at 1, th is zero and the contact point stays fixed. Otherwise it swings
		// back by (1 - driveScale) times the angle, in degrees.
		float th = -(1f - driveScale) * angle;
		// alpha places the contact point on the pinion base circle, which is centred at (0,
		// -pinionRadius). 0.017453292 converts degrees to radians.
		float alpha = PI - (th * 0.017453292f + pressureAngle);
		float rb = pinion.params.baseDiameter/2;
		float yo = modelScale * (-pinionRadius + rb * -cosine(alpha));
		float x0 = modelScale * (-sine(alpha) * rb);
	    HashMap<String, Scene> partMap = elementMap;
	    String partName = actionLineKey;
	    // The last entry is the arc length rolled off the base circle, scaled by modelScale.
	    float[] p = { pinion.params.baseDiameter, wheel.params.baseDiameter,
	        	    	pinionRadius, wheelRadius, pressureAngle, 5, -angle * 0.017453292f * modelScale * rb };
	    // Each sample replaces actionLine and its entry in elementMap, so register must have run
	    // before the first frame is sampled.
	    partMap.put(partName, actionLine = new ActionLine(actionLineKey, appContext, modelScale, p,
		    	origin, actionLineTransform, partNames[7], actionLine.placement, showActionLine));
	    return new float[] { x0, yo, depthOffsets[2], 0, 0, th };
	}

	/**
	 * Compute the pencil transform: a point offset from the contact point on the pinion
	 * base circle along its tangent by the rolled arc length.
	 *
	 * @param angle the current rotation angle
	 * @return position list
	 */

	float[] computePencilPose(float angle, float driveScale)
	{
		float[] y = new float[6];
		float th = -(1 - driveScale) * angle;
		float alpha = PI - (th * 0.017453292f + pressureAngle);
		// th0 is the backward offset required to find a point on the action line.
		float r = pinion.params.baseDiameter/2;
		// This is the arc length rolled off the base circle for this angle. A turn of 57.3 degrees
		// on r = 2 with modelScale 1 gives -2.
		float th0 = -angle * 0.017453292f * modelScale * r;
		float yo = modelScale * (-pinionRadius + r * -cosine(alpha));
		float x0 = modelScale * (-sine(alpha) * r);
		// This moves the contact point by th0 along the base circle tangent, using the same alpha
		// as rebuildActionLine.
		y[0] = x0 - cosine(-alpha) * th0;
		y[1] = yo - th0 * sine(-alpha);
		y[2] = depthOffsets[2];
		// The pencil keeps a fixed tilt, and only its position follows the drive.
		y[3] = 45;
		y[4] = -45;
		y[5] = 0;
		return y;
	}

	/**
	 * Rebuild pinion parameters, then pinion parts, then pencil.
	 */

    void buildPinionParts()
	{
	    HashMap<String, Scene> partMap = elementMap;
	    String partName = pinionKey;
		// The new geometry is copied from pinionGear, which holds the values the table setters
		// wrote.
		GearGeometry params = new GearGeometry(pinionGear.toothCount, pinionGear.module,
				pinionGear.faceWidth, pinionGear.helixAngle, pinionGear.profileShift,
				pinionGear.bottomLand);
		partMap.put(partName, pinion = new GearWheel(partName, appContext, modelScale, params,
				origin, pinionTransform, partNames[0], pinion.placement, layers, panels,
				false));
		computeGeometry(pinion.params, wheel.params);
	    partName = rootPinionKey;
	    float[] q = { pinion.params.baseDiameter, pinion.params.toothCount, 10, 0, 5 };
	    partMap.put(partName, rootPinion = new ActionLineModel(partName, appContext, modelScale, q,
			    origin, rootPinionTransform, partNames[7], rootPinion.placement));
	    partName = actionLineKey;
	    // This uses the radii and pressure angle from the computeGeometry call above.
	    float[] r = { pinion.params.baseDiameter, wheel.params.baseDiameter,
       	   		pinionRadius, wheelRadius, pressureAngle, 5, 0 };
	    partMap.put(partName, actionLine = new ActionLine(actionLineKey, appContext, modelScale, r,
			    origin, actionLineTransform, partNames[7], actionLine.placement, showActionLine));

	    partName = involutePinionKey;
	    float[] s = { pinion.params.baseDiameter, polyLinePinion_nSamples,
			    	5, pinion.params.toothCount };
	    partMap.put(partName, involutePinion = new PolyLine(partName, appContext, modelScale, s,
	    	origin, involutePinionTransform, partNames[6], involutePinion.placement ));

	    partName = paperPinionKey;
	    float[] u = { pinion.params.baseDiameter * .8f };
	    partMap.put(partName, paperPinion = new Cube(partName, appContext, modelScale,
			    u, origin, paperTransform, partNames[5], paperPinion.placement));

	    partName = pencilKey;
	    float w0 = 1, w1 = 6, w2 = 6;
		float[] w = { w0, w1, w2 };
		partMap.put(partName, pencil = new PencilModel(partName, appContext, modelScale,
				w, origin, pencilTransform, partNames[2], pencil.placement));
	    partName = rollingPinionKey;
	    float[] t = { rollingPinionDiameter, pinion.params.toothCount, 10, 0, 5 };
	    partMap.put(partName, rollingPinion = new ActionLineModel(partName, appContext,
	    		modelScale, t, origin, rollingPinionTransform, partNames[4], rollingPinion.placement ));
	}

	/**
	 * Rebuild wheel parameters, then wheel parts.
	 * also add rolling wheel.
	 */

    void buildWheelParts()
	{
		HashMap<String, Scene> partMap = elementMap;
		String partName = wheelKey;
		GearGeometry params = new GearGeometry(wheelGear.toothCount, wheelGear.module,
				wheelGear.faceWidth, wheelGear.helixAngle, wheelGear.profileShift,
				wheelGear.bottomLand);
		partMap.put(partName, wheel = new GearWheel(partName, appContext, modelScale, params,
				origin, wheelTransform, partNames[1], wheel.placement, layers,
			panels, false));
		computeGeometry(pinion.params, wheel.params);
		partName = rootWheelKey;
		float[] q = { wheel.params.baseDiameter, wheel.params.toothCount, 10, .5f, 5 };
		partMap.put(partName, rootWheel = new ActionLineModel(partName, appContext, modelScale, q,
				origin, rootWheelTransform, partNames[7], rootWheel.placement));
		partName = actionLineKey;
		float[] r = { pinion.params.baseDiameter, wheel.params.baseDiameter, pinionRadius,
				wheelRadius, pressureAngle, 5, 0 };
		partMap.put(partName, actionLine = new ActionLine(actionLineKey, appContext, modelScale, r,
				origin, actionLineTransform, partNames[7], actionLine.placement, showActionLine));
		partName = rollingWheelKey;
		float[] s = { rollingWheelDiameter, wheel.params.toothCount, 10, 0.5f, 5 };
		partMap.put(partName, rollingWheel = new ActionLineModel(partName, appContext,
				modelScale, s, origin, rollingWheelTransform, partNames[4], rollingWheel.placement ));
	}

	/**
	 * Rebuild all parts.
	 */

	void refreshParts()
	{
		// The pinion is rebuilt first. Its computeGeometry call still uses the old wheel params,
		// and buildWheelParts then recomputes with both new ones and rebuilds the action line
		// again.
		buildPinionParts();
		buildWheelParts();
		panels[0].invalidateByName("ribbon");
	}

	// Dynamic parts, positions and transform
	HashMap<String, Scene> elementMap;
	GearGeometry pinionGear, wheelGear;
	public GearWheel pinion;
	public String pinionKey;
	public GearWheel wheel;
	public String wheelKey;
	public PencilModel pencil;
	public String pencilKey;
	public ActionLineModel rootPinion;
	public String rootPinionKey;
	public ActionLineModel rootWheel;
	public String rootWheelKey;
	public ActionLineModel rollingPinion;
	public String rollingPinionKey;
	public ActionLineModel rollingWheel;
	public String rollingWheelKey;
	public ActionLine actionLine;
	public String actionLineKey;
	public PolyLine involutePinion;
	public String involutePinionKey;
	public Cube paperPinion;
	public String paperPinionKey;
	public SphereModel pitchPoint;
	public String pitchPointKey;
	public boolean showActionLine = false;

	// Drive params
    Tween driveCurve;
	/**
	 * Each part takes one of these small values as its third transform component, so parts drawn
	 * at the same place stay apart along that axis.
	 */
	float[] depthOffsets = new float[] { 0, .02f,  .04f};
    public float pressureAngle;
    int polyLinePinion_nSamples = 500;
	String[] partNames;
	ChartView[] panels;
	TableBar[] sheets;

	/**
	 * Set the helix angle for both gears, the wheel's negated as in the constructor. The table
	 * shows it in degrees.
	 */

	float setBeta(float value)
	{
		ValueTable layer = layers[0];
		// value is in radians, and 57.29578 is degrees per radian, so 0.5 shows as about 28.6.
		float betaDegrees = value * 57.29578f;
		pinionGear.helixAngle = value;
		wheelGear.helixAngle = -value;
		return layer.setValue("beta", betaDegrees);
	}

	/**
	 * Set the global omega value.
	 */

	float setOmega(float value)
	{
		ValueTable layer = layers[0];
		// This writes a static field on MathUtils, so every user of MathUtils.omega sees the change.
		MathUtils.omega = value;
		return layer.setValue("omega", value);
	}

	/**
	 * Set the face width for both gears.
	 */

	float setB(float value)
	{
		ValueTable layer = layers[0];
		pinionGear.faceWidth = value;
		wheelGear.faceWidth = value;
		return layer.setValue("b", value);
	}

	/**
	 * Set pinion profile shift.
	 */

	float setX1(float value)
	{
		ValueTable layer = layers[0];
		pinionGear.profileShift = value;
    return layer.setValue("x1", value);
  }

	/**
	 * Set wheel profile shift.
	 */

	float setX2(float value)
	{
		ValueTable layer = layers[0];
		wheelGear.profileShift = value;
    return layer.setValue("x2", value);
  }

	/**
	 * Set pinion teeth.
	 */

	float setZ1(float value)
	{
		ValueTable layer = layers[0];
		// The count is truncated to an int and stored in toothCount, which computeGeometry reads as
		// pinionTeeth.
		return layer.setValue("z1", pinionGear.toothCount = (int)value);
	}

	/**
	 * Set wheel teeth.
	 */

	float setZ2(float value)
	{
		ValueTable layer = layers[0];
		return layer.setValue("z2", wheelGear.toothCount = (int)value);
	}

	// Parameter table actions

	public String labelB(float scale)
	{
		// Building the label also changes the model. The scale is mapped between 1 and 10, applied
		// through setB, and the returned table value is formatted before an action starts.
		float value = MathUtils.lerp(1f, scale, 10f);
		String label = String.format(resolveName("b"),
				setB(value));

		startAction(label);
		return label;
	}

	public String labelBeta(float scale)
	{
		float value = MathUtils.lerp(-.5f, scale, .5f);
		String label = String.format(resolveName("beta"),
				setBeta(value));
		startAction(label);
		return label;
	}

	public String labelOmega(float scale)
	{
		float value = MathUtils.lerp(0, scale, 10f);
		String label = String.format(resolveName("omega"),
				setOmega(value));
		startAction(label);
		return label;
	}

	public String labelX1(float scale)
	{
		float value = MathUtils.lerp(-.5f, scale, .5f);
		String label = String.format(resolveName("x1"),
				setX1(value));
		startAction(label);
		return label;
	}

	public String labelX2(float scale)
	{
		float value = MathUtils.lerp(-.5f, scale, .5f);
		String label = String.format(resolveName("x2"),
				setX2(value));
		startAction(label);
		return label;
	}

	public String labelZ1(float scale)
	{
		// The scale maps between 7 and 11 pinion teeth before truncation.
		float value = MathUtils.lerp(7f, scale, 11f);
		String label = String.format(resolveName("z1"),
				setZ1(value));
		startAction(label);
		return label;
	}

	public String labelZ2(float scale)
	{
		// The scale maps between 13 and 20 wheel teeth before truncation.
		float value = MathUtils.lerp(13f, scale, 20f);
		String label = String.format(resolveName("z2"),
				setZ2(value));
		startAction(label);
		return label;
	}
}
