/*
 * Drives an animated bolted-joint scene with a flange pair, screw, nut, four force arrows and two
 * planes in 3D, plus a force-over-elongation chart on charts[0] whose parameters come from eleven
 * rows added to tables[0]. A row's formatValue calls a readout method, which maps the slider value
 * into a range and passes it to a setter that stores a field and hands it to layers[0]. The row's
 * onChanged calls refreshGraph, which runs updateGraph and then rewrites every named polygon and
 * label. On every frame, update advances phaseAngle, derives currentOperatingForce and calls
 * refreshCurves, which reruns updateGraph and moves the three pointer polygons. The motion
 * callbacks of the 3D parts read loadOffset, excessForce, pressureValue, preloadForce and the
 * vector offsets that updateGraph and vectorOneMotion leave in shared fields, so their poses
 * depend on those having run.
 */
package app.beam;

import android.content.Context;
import android.graphics.Color;

import app.chart.ChartView;
import app.chart.ColorPalette;
import app.chart.MathUtils;
import app.chart.Plot;
import app.chart.StlMesh;
import app.chart.TableBar;
import app.chart.ValueTable;
import app.chart.ViewCycler;
import app.jalvalio.Cube;
import app.jalvalio.GlRenderer;
import app.jalvalio.Scene;
import app.jalvalio.StlModel;
import app.jalvalio.VectorModel;
import app.geometry.callbacks.ParameterControl;
import app.geometry.callbacks.PointMapper;

import java.util.HashMap;

public class ScrewView extends Scene {

   /**
    * Multiplies targetForce into loadedForce in updateGraph. It is set through kA, which kaReadout
    * keeps within 1 to 2.
    */
   float forceRatio = 1.2f;
   /**
    * Set through n, with a range of 0.3 to 1 in nReadout. It scales flangeCompliance in
    * loadFraction, pressureGradient and screwSideCompliance.
    */
   float fractionValue = 1.0f;
   /**
    * Reference force for the chart height, the slider ranges, the arrow lengths and the upper
    * kaRange bars.
    */
   float maxForce = 26000;
   /**
    * Computed once at field initialization from the starting maxForce: 26000 × 1.15 = 29900. The
    * chart top sits at 1.1 times this value.
    */
   float scaledMaxForce = maxForce * 1.15f;
   /**
    * Preload shown on the chart and used for the 3D deformation. Writes come from forceFv and from
    * the pinning step at the end of updateGraph.
    */
   float preloadForce = maxForce * 0.0f;
   float loadedForce = preloadForce;
   /**
    * Recomputed by each updateGraph. preloadForce follows it whenever the two were equal before
    * the recomputation.
    */
   float targetForce;
   float operatingForce;
   float clampingForce;
   /**
    * Oscillating share of operatingForce written by update. It feeds the animated pointers, the
    * morph amount and the arrows.
    */
   float currentOperatingForce;
   /**
    * Percentage from 0 to 100. The 1/100 scaling happens inside computeForceSegment.
    */
   float witchFactor;
   float flangeLimitHigh;
   float flangeLimitLow;
   float flangeLimitMax;
   float flangeValue;
   float stiffnessOne;
   float stiffnessTwo;
   float displacementOffset = 0;
   float flangeCompliance;
   float pressureGradient;
   float lowerBound;
   float upperBound;
   float screwCompliance;
   float planeCompliance;
   float screwStiffness;
   float screwElongation = 0.0f;
   float deltaScrewValue;
   float screwSideCompliance;
   float deltaMin;
   float deltaMax;
   float screwPitch;
   /**
    * Set through fz, with a range of 0 to 30 in fzReadout. updateGraph divides it by 1000 to get
    * settlingForceLoss.
    */
   float settling = 10.0f;
   float settlingForceLoss = 0.0f;
   float clampedForce;
   float factorValue;
   /**
    * Share of the operating force that goes to the screw, recomputed by updateGraph. It is about
    * 0.167 with the starting parameters.
    */
   float loadFraction = 0.0f;
   /**
    * Amount by which loadOffset exceeds 0.9, otherwise 0. The flanges are shifted by it in
    * opposite directions.
    */
   float excessForce = 0.0f;
   /**
    * Morph amount that flangeTransform1 passes to flangeOne.morphTo.
    */
   float pressureValue;
   float negatedFlangeForce;
   /**
    * Vertical offset shared by the screw, nut, planes and arrows. It is computed in updateGraph
    * from force and factorValue.
    */
   float loadOffset;
   float totalElongation;
   /**
    * Lower and upper screw force for the full operatingForce. It sets the reference lines and the
    * height of the screw line.
    */
   float[] springRange = new float[2];
   /**
    * Seven x positions on the chart. Indices 0 and 1 are the left edge and the force axis, 2 is
    * zero, 6 is the right edge, and 3 to 5 are the screw elongation, the screw x at the upper
    * force and the total elongation, all of which updateGraph writes.
    */
   float[] screwLayout;
   float vectorOneOffset = 0.0f;
   float vectorTwoOffset = 0.0f;
   float vectorThreeOffset = 0.0f;
   /**
    * Snap marks that fzReadout passes for the settling slider.
    */
   float[] fzLimits = new float[]{0.0f, 30.0f};
   /**
    * Re-entry guard for refreshCurves.
    */
   boolean updatingFlag;
   /**
    * Re-entry guard for refreshGraph. A setter that triggers another redraw while one is running
    * returns at once.
    */
   boolean refreshingFlag;
   /**
    * Accumulated phase, advanced by MathUtils.omega × elapsed time in update.
    */
   float phaseAngle;
   float lastTime;
   String[] partNames;
   /**
    * Second flange mesh, used only as the morph target for flangeOne.
    */
   StlMesh stlModel;

   /**
    * Builds the parameter model, the 3D parts, the table rows and the chart, then calls
    * refreshGraph once so every polygon and label has points before the first frame.
    */
   public ScrewView(String sceneName, Context context, float modelScale,
                    float[] sceneParams, float[] modelPose, String geometryToUse,
                    float[] scenePose, ValueTable[] tables,
                    ChartView[] charts, TableBar[] tableBars) {

      // These are assigned first because charts[0] and tableBars[2] are written further down.
      this.charts = charts;
      this.tableBars = tableBars;
      // With maxForce 26000, both clampingForce and operatingForce start at 13000. The 0.0 factors
      // make targetForce, preloadForce and loadedForce 0.
      clampingForce = maxForce * 0.5f;
      operatingForce = maxForce * 0.5f;
      targetForce = maxForce * 0.0f / 1.2f;
      preloadForce = maxForce * 0.0f;
      loadedForce = maxForce * 0.0f;
      flangeLimitHigh = 210000;
      flangeLimitLow = 70000;
      flangeLimitMax = 300000;
      flangeValue = 210000;
      // Uses the same formula as flangeValueSetter, so the starting compliance equals what the
      // flange slider would give at 210000, which is about 7.93e-7.
      flangeCompliance = 0.16650149f / flangeValue;
      pressureGradient = flangeCompliance;
      // The compliance at flangeLimitLow times 1.2 × maxForce gives about 0.0742, which becomes
      // the x extent passed to invalidateSegment and half of screwPitch.
      stiffnessOne = 0.16650149f / flangeLimitLow;
      stiffnessTwo = stiffnessOne * 1.2f * maxForce;
      lowerBound = 100000;
      upperBound = 210000;
      // With lowerBound 100000, screwCompliance times 31200 gives screwStiffness of about 0.258.
      screwCompliance = 0.828262f / lowerBound;
      planeCompliance = 0.828262f / upperBound;
      screwStiffness = screwCompliance * 1.2f * maxForce;
      // deltaScrewValue starts at about 3.94e-6, and the deltaScrew slider runs from half to
      // double that value.
      deltaScrewValue = planeCompliance;
      screwSideCompliance = deltaScrewValue;
      deltaMin = deltaScrewValue * 0.5f;
      deltaMax = deltaScrewValue * 2.0f;
      // About 0.258 + 0.074 ≈ 0.333. The chart width and all fixed screwLayout positions derive
      // from it.
      screwPitch = screwStiffness + stiffnessTwo;
      clampedForce = clampingForce + settlingForceLoss;
      factorValue = 200;
      screwLayout = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
      // Indices 0 to 4 are read below, so geometryToUse needs at least five slash-separated parts,
      // or array indexing throws.
      partNames = geometryToUse.split("/");
      init("gScrew", sceneName, context, modelScale, partNames[0],
              new float[]{0.0f, 0.0f, 0, 0f, 0.0f, 0.0f},
              sampleFunction, scenePose,
              "gScrew = %f", tables);

      // Loaded separately from flangeOne's file so that flangeOne can morph toward it.
      stlModel = new StlMesh(context,
              "stlModels/screw1/flange1_1.bin", modelScale);
      flangeOneName = sceneName + ".flange1";
      // Each part's name is sceneName plus a suffix. register stores the parts under these same
      // names.
      flangeOne = new StlModel( flangeOneName, context, modelScale,
              "stlModels/screw1/flange1_0.bin", modelPose, flangeTransform1, partNames[0],
              new float[]{0.0f, 0.0f, 1.0f, 0.0f}, tables);
      flangeTwoName = sceneName + ".flange2";
      // flangeTwo is built from flangeOne rather than from a file, and flangeTransform2 keeps
      // their meshes identical.
      flangeTwo = new StlModel( flangeTwoName, context, modelScale, flangeOne, modelPose,
              flangeTransform2, partNames[1],
              new float[]{0.0f, 0.0f, 1.0f, 0.0f}, tables);
      screwName = sceneName + ".screw";
      screw = new StlModel( screwName, context, modelScale,
              "stlModels/screw1/screw_0.bin", modelPose, screwMotion, partNames[0],
              new float[]{0.0f, 0.0f, 0.8f, 0.0f}, tables);
      nutName = sceneName + ".nut";
      nut = new StlModel( nutName, context, modelScale,
              "stlModels/screw1/nut_0.bin", modelPose, nutMotion, partNames[0],
              new float[]{0.0f, 0.0f, 0.8f, 0.0f}, tables);
      vectorOneName = sceneName + ".vector1";
      // The four arrows are built in pairs. vectorTwo and vectorFour differ from their partners
      // only by 180 in the fourth pose entry, and their motions negate the offset.
      vectorOne = new VectorModel(vectorOneName, context, 2.0f,

              new float[]{0.075f, 0.48f, 20, 1},
              new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f},
              vectorOneMotion, partNames[2],
              new float[]{0.0f, 0.0f, 1.0f, 0.0f}, tables);
      vectorTwoName = sceneName + ".vector2";
      vectorTwo = new VectorModel(vectorTwoName, context, 2.0f,

              new float[]{0.075f, 0.48f, 20, 1},
              new float[]{0.0f, 0.0f, 0.0f, 180.0f, 0.0f, 0.0f},
              vectorTwoMotion, partNames[2],
              new float[]{0.0f, 0.0f, 1.0f, 0.0f}, tables);
      vectorThreeName = sceneName + ".vector3";
      vectorThree = new VectorModel(vectorThreeName, context, 2.0f,

              new float[]{0.075f, 0.48f, 20, 1},
              new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f},
              vectorThreeMotion, partNames[3],
              new float[]{0.0f, 0.0f, 1.0f, 0.0f}, tables);
      vectorFourName = sceneName + ".vector4";
      vectorFour = new VectorModel(vectorFourName, context, 2.0f,

              new float[]{0.075f, 0.48f, 20, 1},
              new float[]{0.0f, 0.0f, 0.0f, 180.0f, 0.0f, 0.0f},
              vectorFourMotion, partNames[3],
              new float[]{0.0f, 0.0f, 1.0f, 0.0f}, tables);
      planeOneName = sceneName + ".plane1";
      // Both planes get the same pose. planeOneMotion and planeTwoMotion move them apart by ±0.8 ×
      // loadOffset.
      planeOne = new Cube(planeOneName, context, 2.0f,
              new float[]{0.6f},
              new float[]{0.0f, 0.0f, 0.0f, 90.0f, 0.0f, 0.0f},
              planeOneMotion, partNames[4],
              new float[]{0.0f, 0.0f, 0.5f, 0.0f});
      planeTwoName = sceneName + ".plane2";
      planeTwo = new Cube(planeTwoName, context, 2.0f,
              new float[]{0.6f},
              new float[]{0.0f, 0.0f, 0.0f, 90.0f, 0.0f, 0.0f},
              planeTwoMotion, partNames[4],
              new float[]{0.0f, 0.0f, 0.5f, 0.0f});

      // In every row, formatValue is the path that snaps the value, stores it and builds the text.
      // setValue stores the raw value directly, and onChanged redraws the whole chart.
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("forceFv");
         }

         @Override
         public String formatValue(float v) {
            return forceFvReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            forceFv(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("forcePay");
         }

         @Override
         public String formatValue(float v) {
            return payReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            forcePay(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("factorWitch");
         }

         @Override
         public String formatValue(float v) {
            return witchReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            factorWitch(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("forceFkr");
         }

         @Override
         public String formatValue(float v) {
            return forceFkrReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            forceFkr(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("EFlange");
         }

         @Override
         public String formatValue(float v) {
            return flangeReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            flangeValueSetter(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("deltaScrew");
         }

         @Override
         public String formatValue(float v) {
            return deltaScrewReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            deltaScrew(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("fz");
         }

         @Override
         public String formatValue(float v) {
            return fzReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            fz(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("n");
         }

         @Override
         public String formatValue(float v) {
            return nReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            n(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("kA");
         }

         @Override
         public String formatValue(float v) {
            return kaReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            kA(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("defFactor");
         }

         @Override
         public String formatValue(float v) {
            return defFactorReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            defFactor(v);
         }
      });
      tables[0].addRow(new ParameterControl() {
         @Override
         public String[] getLabels() {
            return MathUtils.parseTextTokens("omega");
         }

         @Override
         public String formatValue(float v) {
            return omegaReadout(v);
         }

         @Override
         public void onChanged() {
            refreshGraph();
         }

         @Override
         public void setValue(float v) {
            omega(v);
         }
      });
      // The bar is written into slot 2, so tableBars needs a length of at least 3.
      tableBars[2] = tables[0].buildButtonBar(charts, new String[]{"factorWitch"});
      // With screwPitch ≈ 0.333, the left edge is about −0.133 and the force axis about −0.0166.
      // The area left of the axis holds the reference lines.
      screwLayout[0] = screwPitch * -0.4f;
      screwLayout[1] = screwPitch * -0.05f;
      screwLayout[2] = 0.0f;
      screwLayout[6] = screwPitch;
      charts[0].tabs = new ViewCycler(new String[]{"noBar", "buttons", "table"});
      // The x range runs from screwLayout[0] to screwLayout[6] and the y range from 0 to 1.1 ×
      // scaledMaxForce, which is 32890 with the defaults.
      graph = charts[0].addPolygon("screw",
              new float[]{0.01f, 0.9f, 0.12f, 0.6f}, new int[]{20, 20},
              new float[]{screwLayout[0], 0.0f, screwLayout[6], scaledMaxForce * 1.1f},
              false, true,
              MathUtils.createPaint(Color.LTGRAY, 5), true);

      // The three kaRange bars are as wide as the strip left of the axis, about 0.116. Their
      // curves place them at that strip's midpoint.
      graph.addPolygonWithWidth("kaRange1", MathUtils.createPaint(Color.parseColor("#5FB404"), 0),
              screwLayout[1] - screwLayout[0]);
      graph.addPolygonWithWidth("kaRange2", MathUtils.createPaint(Color.parseColor("#FFFF00"), 0),
              screwLayout[1] - screwLayout[0]);
      graph.addPolygonWithWidth("kaRange3", MathUtils.createPaint(Color.parseColor("#8A0808"), 0),
              screwLayout[1] - screwLayout[0]);
      // Every name registered here must match a setPolygonPoints call in refreshGraph or
      // refreshCurves for the polygon to get points.
      graph.addPolygon("forceFsMaxLine", MathUtils.createPaint(ColorPalette.violet, 3));
      graph.addPolygon("forceFspLine", MathUtils.createPaint(Color.parseColor("#01DF01"), 3));
      graph.addPolygon("forceFvMinLine", MathUtils.createPaint(-1, 3));
      graph.addPolygon("forceFKrLine", MathUtils.createPaint(-1, 3));
      graph.addPolygon("forceFzLine", MathUtils.createPaint(-3355444, 3));
      graph.addPolygon("forceFvLine", MathUtils.createPaint(-1, 3));
      graph.addPolygon("kSystem", MathUtils.createPaint(-1, 3));
      graph.addPolygon("screwLine", MathUtils.createPaint(-16711681, 3));
      graph.addPolygon("flangeLine", MathUtils.createPaint(Color.YELLOW, 3));
      graph.addPolygon("fzRange", MathUtils.createPaint(ColorPalette.cadetBlue, 10));
      graph.addPolygon("fzRandomLine", MathUtils.createPaint(-3355444, 2));
      graph.addPolygon("krRange", MathUtils.createPaint(ColorPalette.aquamarine, 10));
      graph.addPolygon("pointer0", MathUtils.createPaint(Color.WHITE, 5));
      graph.addPolygon("pointer1", MathUtils.createPaint(Color.GREEN, 10));
      graph.addPolygon("pointer2", MathUtils.createPaint(Color.RED, 10));

      graph.addPolygon("pntLine1", MathUtils.createPaint(0xffcccccc, 3));
      graph.addPolygon("pntLine2", MathUtils.createPaint(0xffcccccc, 3));
      graph.addPolygon("pntLine3", MathUtils.createPaint(0xffcccccc, 3));
      graph.addPolygon("pntV0004", MathUtils.createPaint(0xffcccccc, 3));


      // These names must match the setHtmlRotation calls in refreshGraph, which position the
      // labels.
      graph.addHtmlLabel("_Fsp", context, MathUtils.createPaint(Color.parseColor("#01DF01"), 0), -1, new float[]{0, 1});
      graph.addHtmlLabel("_FsMax", context, MathUtils.createPaint(ColorPalette.violet, 0), -1, new float[]{0, 1});
      graph.addHtmlLabel("_FVMin", context, MathUtils.createPaint(-1, 0), -1, new float[]{0, 1});
      graph.addHtmlLabel("_FKr", context, MathUtils.createPaint(-1, 0), -1, new float[]{0, 1});
      graph.addHtmlLabel("_Fz", context, MathUtils.createPaint(-1, 0), -1, new float[]{0, 1});
      graph.addHtmlLabel("_FV", context, MathUtils.createPaint(-1, 0), -1, new float[]{0, 1});
      graph.addHtmlLabel("_force", context, MathUtils.createPaint(-1, 0), -1, new float[]{1.1f, 0});
      graph.addHtmlLabel("_zero", context, MathUtils.createPaint(-1, 0), -1, new float[]{-1.5f, 0});
      graph.addHtmlLabel("_delta", context, MathUtils.createPaint(-1, 0), -1, new float[]{0.7f, 1});
      graph.addHtmlLabel("_deltaS", context, MathUtils.createPaint(-1, 0), -1, new float[]{-0.5f, 1});
      graph.addHtmlLabel("_deltaT", context, MathUtils.createPaint(-1, 0), -1, new float[]{0.5f, 1});
      graph.addLabel("fvValue", "_FV", MathUtils.createPaint(-1, 2));
      // On this first pass targetForce and preloadForce are both 0, so updateGraph pins
      // preloadForce to the new target. With the defaults that is about 25935.
      refreshGraph();
   }

   /**
    * Makes the scene and each part reachable by the names built in the constructor. Duplicate
    * names would overwrite earlier entries in the map.
    */
   @Override
   public boolean register(HashMap<String, Scene> map) {
      map.put(sceneName, this);
      map.put(flangeOneName, flangeOne);
      map.put(flangeTwoName, flangeTwo);
      map.put(screwName, screw);
      map.put(nutName, nut);
      map.put(vectorOneName, vectorOne);
      map.put(vectorTwoName, vectorTwo);
      map.put(vectorThreeName, vectorThree);
      map.put(vectorFourName, vectorFour);
      map.put(planeOneName, planeOne);
      map.put(planeTwoName, planeTwo);

      return true;
   }

   /**
    * Stores the settling value unclamped. Only fzReadout restricts it to 0 to 30.
    */
   public float fz(float f) {
      settling = f;
      return layers[0].setValue("fz", f);
   }


   /**
    * A nonzero witch factor and a nonzero preload force exclude each other, so setting one
    * clears the other. The mutual calls stop because forceFv(0) and factorWitch(0) skip the check.
    */
   public float factorWitch(float f) {
      if (f != 0 && preloadForce != 0) {
         forceFv(0);
      }
      witchFactor = f;
      return layers[0].setValue("factorWitch", f);
   }


   /**
    * The value goes to snapToNearest with the marks 0, clampingForce, targetForce, loadedForce and
    * maxForce and a tolerance of 0.025. An exact match with targetForce is what lets updateGraph
    * keep the force pinned to the target.
    */
   public float forceFv(float f) {
      float coerced = MathUtils.snapToNearest(f, new float[]{0, clampingForce, targetForce, loadedForce, maxForce}, 0.025f);


      if (coerced != 0 && witchFactor != 0) {
         factorWitch(0);
      }
      preloadForce = coerced;
      return layers[0].setValue("forceFv", coerced);
   }

   /**
    * A new value makes fzRandomLineCurve rebuild its cached points on the next refreshGraph.
    */
   public float forceFkr(float f) {
      clampingForce = f;
      return layers[0].setValue("forceFkr", f);
   }

   /**
    * Takes effect on loadedForce at the next updateGraph and so changes which kaRange bars are
    * drawn.
    */
   public float kA(float f) {
      forceRatio = f;
      return layers[0].setValue("kA", f);
   }

   /**
    * Feeds loadFraction, screwSideCompliance and settlingForceLoss at the next updateGraph.
    */
   public float deltaScrew(float f) {
      deltaScrewValue = f;
      return layers[0].setValue("deltaScrew", f);
   }

   /**
    * Operating force amplitude. currentOperatingForce swings between 0 and this value.
    */
   public float forcePay(float f) {
      operatingForce = f;
      return layers[0].setValue("forcePay", f);
   }

   public float n(float f) {
      fractionValue = f;
      return layers[0].setValue("n", f);
   }

   /**
    * Scales only the 3D displacements, the morph amount, the nut rotation and the screw bend. None
    * of the chart forces depend on it.
    */
   public float defFactor(float f) {
      factorValue = f;
      return layers[0].setValue("defFactor", f);
   }

   /**
    * Writes a static field on MathUtils, so the value is shared by everything that reads
    * MathUtils.omega, not kept per scene.
    */
   public float omega(float f) {
      MathUtils.omega = f;
      return layers[0].setValue("omega", f);
   }

   // Lower and upper screw force for the given load fraction, preload, operating forces and witch factor.
   float[] computeForceSegment(float phi, float
           preload, float maxOperatingForce, float operatingLoad, float
                               witchPercent) {
      // Callers pass operatingForce as maxOperatingForce, operatingForce or currentOperatingForce as
      // operatingLoad, and witchFactor, read as a percentage, as witchPercent. Example from updateGraph
      // with preload 13000, operating force 13000 and fraction 0.167: baseForce = 13000 − 0.833 × 13000
      // ≈ 2171, giving about {2171, 15171}. The witch term is 0 because maxOperatingForce −
      // operatingLoad is 0.
      float baseForce = MathUtils.max(0.0f, preload - (1.0f - phi) *
              operatingLoad);
      // The witch term adds a share of the unused operating range. For example, with
      // maxOperatingForce 13000, operatingLoad 6500 and witchPercent 50, lowerForce = baseForce +
      // 3250. baseForce is clamped to 0 when (1 − phi) × operatingLoad exceeds preload.
      float lowerForce = baseForce + witchPercent / 100.0f * (maxOperatingForce - operatingLoad);
      return new float[]{
              lowerForce,
              lowerForce + operatingLoad
      };
   }

   @Override
   public void update(float[] viewMatrix
           , float[] projectionMatrix,
                      float[] ambientColor, HashMap<String, GlRenderer> renderers,
                      float
                              progress, float time, int[] programs) {
      // lastTime starts at 0, so the first step covers the whole time.
      float timeDelta = time - lastTime;
      lastTime = time;
      phaseAngle += MathUtils.omega * timeDelta;
      // Shifting and halving the sine maps −1..1 onto 0..1, so currentOperatingForce swings between 0
      // and operatingForce.
      currentOperatingForce = (sine(phaseAngle) + 1.0f) * 0.5f * operatingForce;
      // Runs the full recomputation every frame so that the pointers and 3D offsets track the
      // oscillating load.
      refreshCurves();
   }


   public void updateGraph() {
      // Paired with markDirty at the end, so the graph is marked for redraw only after all fields
      // are consistent.
      graph.disableLayout();
      boolean coerced = false;
      // When the preload force equals the target before recomputation, it is set to the new
      // targetForce at the end, so a force resting on the target follows it as parameters change.
      // Both start at 0, so the first pass moves preloadForce onto the computed target.
      if (targetForce == preloadForce) {
         coerced = true;
      }
      // With the starting values, 1 × 7.93e-7 / (7.93e-7 + 3.94e-6) ≈ 0.167. A rigid flange
      // (compliance 0) gives 0, so no operating force reaches the screw.
      loadFraction = fractionValue * flangeCompliance / (flangeCompliance + deltaScrewValue);
      pressureGradient = fractionValue * flangeCompliance;
      // The screw-side compliance grows by the share of flange compliance that fractionValue
      // leaves out. At n = 1 it equals deltaScrewValue.
      screwSideCompliance = deltaScrewValue + (1 - fractionValue) * flangeCompliance;
      // Passing operatingForce as both loads makes the witch term vanish, so springRange is the
      // static range. rangeValues below uses the live load.
      springRange = computeForceSegment(loadFraction, preloadForce, operatingForce, operatingForce, witchFactor);
      // Lengths along x: the screw elongation is F × screwSideCompliance and the flange part is F ×
      // pressureGradient. Their sum, totalElongation, becomes screwLayout[5].
      screwElongation = preloadForce * screwSideCompliance;
      displacementOffset = preloadForce * pressureGradient;
      totalElongation = (displacementOffset + screwElongation);
      screwLayout[3] = (screwElongation);
      // The x where the screw line reaches the upper force springRange[1].
      screwLayout[4] = (screwSideCompliance * springRange[1]);
      screwLayout[5] = (totalElongation);
      // basePosition starts at 18 and falls with force. loadOffset adds 5 % of it to the extra
      // spring force scaled by screwSideCompliance and factorValue, and it drives the screw, nut, plane
      // and vector offsets.
      float basePosition = 18.0f - (pressureGradient * preloadForce) * factorValue;
      float displacementTerm = 0.05f * basePosition;
      // Uses currentOperatingForce, so this part of loadOffset oscillates with the animation.
      float[] rangeValues = computeForceSegment(loadFraction, preloadForce, operatingForce, currentOperatingForce, witchFactor);
      // Extra screw force above the preload under the current load, which is 0 at zero load when
      // baseForce is not clamped.
      float adjustedDisplacement = rangeValues[1] - preloadForce;
      float scaledDelta = factorValue * 0.05f * adjustedDisplacement * screwSideCompliance;
      loadOffset = (displacementTerm + scaledDelta);
      negatedFlangeForce = (-loadOffset);
      excessForce = 0;
      // Beyond 0.9, the excess is also passed to the flanges as an opposite shift.
      if (loadOffset > 0.90000004f) {
         excessForce = loadOffset - 0.90000004f;
      }
      // Morph amount for the flange mesh. It is clamped at 0 when currentOperatingForce × (1 −
      // loadFraction) exceeds the force.
      pressureValue = MathUtils.max(0.0f, (preloadForce - (currentOperatingForce * (1.0f - loadFraction))) * pressureGradient / 8.0f * factorValue);
      // settling is divided by 1000 before dividing by the summed compliance. With the starting
      // values, 10 / 1000 / 4.74e-6 ≈ 2111.
      settlingForceLoss = (settling / 1000.0f) / (flangeCompliance + deltaScrewValue);
      clampedForce = clampingForce + settlingForceLoss;
      // With the defaults, 13000 + 2111 gives clampedForce 15111, and 15111 + 0.833 × 13000 ≈
      // 25935. kA 1.2 then makes loadedForce about 31122, above both maxForce and scaledMaxForce.
      targetForce = (clampedForce + (1.0f - loadFraction) * operatingForce);
      loadedForce = forceRatio * targetForce;
      // Applied after targetForce is recomputed, so the pinned preload takes the new value rather
      // than the old one.
      if (coerced) {
         preloadForce = targetForce;
      }
      graph.markDirty();
   }


   void refreshCurves() {
      // The guard is reset only at the end of the method, so a nested call during the redraw
      // returns without doing anything.
      if (updatingFlag) {
         return;
      }
      updatingFlag = true;
      updateGraph();
      // Same arguments as rangeValues in updateGraph, so the pointers match the animated force.
      float[] forceValues = computeForceSegment(loadFraction, preloadForce, operatingForce, currentOperatingForce, witchFactor);

      // The x of the screw line at the current upper force, measured from zero (screwLayout[2]).
      float centerX = screwLayout[2] + forceValues[1] * screwSideCompliance;
      // The tick half-width is screwPitch / 50, about 0.0067 with the defaults.
      float minX = centerX - screwPitch / 50f;
      float upperSegment = screwPitch / 50f + centerX;
      float pointerX = screwLayout[1] + screwPitch / 50f;

      // A vertical line between the lower and upper force at the screw line, with horizontal ticks
      // at both ends.
      float[][] v02 = new float[][]{
              {centerX, forceValues[0], centerX, forceValues[1]},
              {minX, forceValues[0], upperSegment, forceValues[0]},
              {minX, forceValues[1], upperSegment, forceValues[1]}
      };
      float[][] place1 = new float[][]{
              {pointerX, 0, pointerX, forceValues[0]}
      };
      float[][] place2 = new float[][]{
              {pointerX, forceValues[0], pointerX, forceValues[1]}
      };

      // pointer1 runs from 0 to the lower force and pointer2 from the lower to the upper force,
      // both just right of the force axis.
      graph.setPolygonPoints("pointer0", v02, false);
      graph.setPolygonPoints("pointer1", place1, false);
      graph.setPolygonPoints("pointer2", place2, false);

      ChartView screwView = charts[0];

      // Passes the rectangle from (0, 0) to (stiffnessTwo, maxForce) in chart units after the
      // pointers move.
      screwView.invalidateSegment(graph, new float[]{
              0, 0, stiffnessTwo, maxForce
      });

      updatingFlag = false;
   }


   /**
    * Vertical bar at the strip midpoint from targetForce up to maxForce at most. With the defaults
    * it spans 25935 to 26000.
    */
   float[][] kaRangeCurve() {
      return new float[][]{
              new float[]{
                      (screwLayout[0] + screwLayout[1]) / 2,
                      targetForce,
                      (screwLayout[0] + screwLayout[1]) / 2,
                      MathUtils.minFloat(loadedForce, maxForce)
              }
      };
   }

   /**
    * A zero-length segment hides the bar. Otherwise it continues from maxForce up to
    * scaledMaxForce at most, for example 26000 to 29900.
    */
   float[][] kaRangeTwoCurve() {
      if (loadedForce <= maxForce) {
         return new float[][]{
                 new float[]{
                         0,
                         0,
                         0,
                         0
                 }
         };
      }
      return new float[][]{
              new float[]{
                      (screwLayout[0] + screwLayout[1]) / 2,
                      maxForce,
                      (screwLayout[0] + screwLayout[1]) / 2,
                      MathUtils.minFloat(loadedForce, scaledMaxForce)
              }
      };
   }

   /**
    * Drawn only above scaledMaxForce, for example 29900 to 31122 with the defaults, so the three
    * bars stack without overlapping.
    */
   float[][] kaRangeThreeCurve() {
      if (loadedForce <= scaledMaxForce) {
         return new float[][]{
                 new float[]{
                         0,
                         0,
                         0,
                         0
                 }
         };
      }
      return new float[][]{
              new float[]{
                      (screwLayout[0] + screwLayout[1]) / 2,
                      scaledMaxForce,
                      (screwLayout[0] + screwLayout[1]) / 2,
                      loadedForce
              }
      };
   }

   /**
    * Horizontal line across the strip left of the axis at clampingForce. The last two expandRect
    * arguments are the same for the Fsp, FsMax, FvMin and Fv lines.
    */
   float[][] forceFKrCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[0],
                      clampingForce,
                      screwLayout[1],
                      clampingForce,
                      0.0f, 0.15f
              )
      };
   }

   float[][] forceFsMaxCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[0],
                      scaledMaxForce,
                      screwLayout[1],
                      scaledMaxForce,
                      0.0f, 0.15f
              )
      };
   }

   float[][] forceFspCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[0],
                      maxForce,
                      screwLayout[1],
                      maxForce,
                      0.0f, 0.15f
              )
      };
   }

   float[][] forceFvMinCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[0],
                      targetForce,
                      screwLayout[1],
                      targetForce,
                      0.0f, 0.15f
              )
      };
   }

   /**
    * Starts at 0.7 × screwLayout[0], right of the other lines' start, and passes 0.25 instead of
    * 0.15. The label anchor _Fz uses the same x.
    */
   float[][] forceFzCurve() {
      float f = clampedForce;
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[0] * 0.7f,
                      f,
                      screwLayout[1],
                      f,
                      0.0f, 0.25f
              )
      };
   }

   float[][] forceFvCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[0],
                      preloadForce,
                      screwLayout[1],
                      preloadForce,
                      0.0f, 0.15f
              )
      };
   }

   /**
    * Falls from preloadForce at the screw elongation to 0 at the total elongation, so its x span
    * is preloadForce × pressureGradient.
    */
   float[][] flangeLineCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[5],
                      0,
                      screwLayout[3],
                      preloadForce,
                      0.02f, 0
              )
      };
   }


   /**
    * Vertical segment just left of the axis from clampingForce to clampedForce, so its length is
    * settlingForceLoss.
    */
   float[][] fzRangeValues() {
      return new float[][]{
              new float[]{
                      screwLayout[1] - screwPitch / 50f,
                      clampingForce,
                      screwLayout[1] - screwPitch / 50f,
                      clampedForce
              }
      };
   }

   /**
    * Same x as fzRange. It covers 0 to clampingForce, so the two stack into one column.
    */
   float[][] krRangeCurve() {
      return new float[][]{
              new float[]{
                      screwLayout[1] - screwPitch / 50f,
                      0,
                      screwLayout[1] - screwPitch / 50f,
                      clampingForce
              }
      };
   }

   /**
    * Leader from the axis to the screw line at the lower static force. pointLineThreeCurve does
    * the same at the upper force.
    */
   float[][] pointLineOneCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[1],
                      springRange[0],
                      screwLayout[4],
                      springRange[0],
                      0.05f, 0.1f
              )
      };
   }

   /**
    * Leader at the preload, ending at screwLayout[3] where the screw line reaches preloadForce.
    */
   float[][] pointLineTwoCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[1],
                      preloadForce,
                      screwLayout[3],
                      preloadForce,
                      0.05f, 0.05f
              )
      };
   }

   float[][] pointLineThreeCurve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[1],
                      springRange[1],
                      screwLayout[4],
                      springRange[1],
                      0.05f, 0.03f
              )
      };
   }

   /**
    * Vertical marker at the screw elongation, from 0 to the upper static force.
    */
   float[][] pointV4Curve() {
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[3],
                      0,
                      screwLayout[3],
                      springRange[1],
                      0.03f, 0.02f
              )
      };
   }

   /**
    * Builds the two axes and a two-segment arrow head at the top of the force axis.
    */
   float[][] kSystemCurve() {
      float[][] axes = new float[4][];
      // The x axis extends to at least half of the left strip's width mirrored to the right, about
      // 0.0665, or further when 1.2 × screwLayout[4] is larger.
      float pitch3 = MathUtils.max(screwLayout[0] * -0.5f, screwLayout[4] * 1.2f);
      // The arrow head tip leans left by 5 % of the strip width.
      float innerX = screwLayout[1] - (screwLayout[1] - screwLayout[0]) * 0.05f;
      axes[0] = MathUtils.expandRect(
              screwLayout[0],
              0,
              pitch3,
              0,
              0.0f, 0.05f
      );
      // axes[1][3] is read below as the top of this axis, so the arrow head follows the expanded
      // end.
      axes[1] = MathUtils.expandRect(
              screwLayout[1],
              0,
              screwLayout[1],
              scaledMaxForce,
              0.1f, 0.1f
      );
      // arrow head at the top of the force axis
      axes[2] = new float[]{
              screwLayout[1],
              axes[1][3],
              innerX,
              axes[1][3] * 0.95f
      };
      // Closes the arrow head horizontally back to the axis at the height of axes[2]'s end.
      axes[3] = new float[]{
              innerX,
              axes[2][3],
              screwLayout[1],
              axes[2][3]
      };
      return axes;
   }

   float[][] screwLineCurve() {
      // With the defaults on the first pass, springRange[1] is 13000, giving 1300 / 13000 = 0.1.
      // When springRange[1] is 0, the float division gives infinity.
      float dampingFactor = maxForce / 20.0f / springRange[1];
      return new float[][]{
              MathUtils.expandRect(
                      screwLayout[2],
                      0,
                      screwLayout[4],
                      springRange[1],
                      0.05f, dampingFactor
              )
      };
   }

   public float[][] fzRandomLineCurve() {
      // With no settling force loss the line collapses to a zero-length segment. Otherwise the result is
      // cached. When clampingForce changed, the existing random rows are kept even if settlingForceLoss
      // also changed; new rows are drawn only when settlingForceLoss changed alone. The −1 starting keys
      // force a rebuild on the first call with other values.
      if (settlingForceLoss == 0) {
         return new float[][]{
                 new float[]{
                         0, 0, 0, 0
                 }
         };
      }

      int lastRow = pointBuffer.length - 1;
      // The random band starts at the same x as the Fz line and covers 80 % of the way to the
      // force axis.
      float maxX = screwLayout[0] * 0.7f;
      float spanX = (screwLayout[1] - maxX) * 0.8f;
      boolean changedForce = lastCurveForce != clampingForce;
      boolean changedDelta = lastCurveDelta != settlingForceLoss;
      if (changedForce) {
         lastCurveForce = clampingForce;
         lastCurveDelta = settlingForceLoss;
         curveCache = MathUtils.transformRects(
                 pointBuffer, maxX, spanX,
                 clampingForce, settlingForceLoss
         );
      } else if (changedDelta) {
         pointBuffer = MathUtils.randomRows(lastRow);
         lastCurveForce = clampingForce;
         lastCurveDelta = settlingForceLoss;
         curveCache = MathUtils.transformRects(
                 pointBuffer, maxX, spanX,
                 lastCurveForce, lastCurveDelta
         );
      }
      return curveCache;
   }


   /**
    * Redraws the full chart. updateGraph runs first because every curve helper below reads fields
    * it recomputes.
    */
   public void refreshGraph() {
      if (refreshingFlag) {
         return;
      }
      refreshingFlag = true;
      updateGraph();
      graph.setPolygonPoints("kaRange1", kaRangeCurve(), false);
      graph.setPolygonPoints("kaRange2", kaRangeTwoCurve(), false);
      graph.setPolygonPoints("kaRange3", kaRangeThreeCurve(), false);
      // forceFsMaxLine is drawn at scaledMaxForce, forceFspLine at maxForce, forceFvMinLine at
      // targetForce, forceFKrLine at clampingForce, forceFzLine at clampedForce and forceFvLine
      // at preloadForce. The label anchors below use the same heights.
      graph.setPolygonPoints("forceFsMaxLine", forceFsMaxCurve(), false);
      graph.setPolygonPoints("forceFspLine", forceFspCurve(), false);
      graph.setPolygonPoints("forceFvMinLine", forceFvMinCurve(), false);
      graph.setPolygonPoints("forceFKrLine", forceFKrCurve(), false);
      graph.setPolygonPoints("forceFzLine", forceFzCurve(), false);
      graph.setPolygonPoints("forceFvLine", forceFvCurve(), false);
      graph.setPolygonPoints("fzRange", fzRangeValues(), false);
      graph.setPolygonPoints("fzRandomLine", fzRandomLineCurve(), false);
      graph.setPolygonPoints("krRange", krRangeCurve(), false);
      graph.setPolygonPoints("kSystem", kSystemCurve(), false);
      graph.setPolygonPoints("screwLine", screwLineCurve(), false);
      graph.setPolygonPoints("flangeLine", flangeLineCurve(), false);
      graph.setPolygonPoints("pntLine1", pointLineOneCurve(), false);
      graph.setPolygonPoints("pntLine2", pointLineTwoCurve(), false);
      graph.setPolygonPoints("pntLine3", pointLineThreeCurve(), false);
      graph.setPolygonPoints("pntV0004", pointV4Curve(), false);

      // Each anchor is x, force and a third entry of 0. The first four are arrays so
      // setColumnWhereNear can adjust them in place.
      float[] _fVMin = new float[]{
              screwLayout[0],
              targetForce,
              0
      };

      float[] _fKr = new float[]{
              screwLayout[0],
              clampingForce,
              0
      };

      float[] _fsp = new float[]{
              screwLayout[0],
              maxForce,
              0
      };

      float[] _fz = new float[]{
              screwLayout[0] * 0.7f,
              clampedForce,
              0
      };

      // The tolerance maxForce / 20 is 1300 with the default maxForce. The four label anchors are
      // passed so that those near preloadForce can be adjusted before placement.
      MathUtils.setColumnWhereNear(preloadForce,
              new float[][]{
                      _fVMin, _fKr,
                      _fsp, _fz
              }, 1f, maxForce / 20f);

      // The labels follow the same heights as their lines, and the _FV and _FsMax anchors are not
      // passed to the near-check.
      graph.setHtmlRotation("_FVMin", _fVMin);
      graph.setHtmlRotation("_FKr", _fKr);
      graph.setHtmlRotation("_Fsp", _fsp);
      graph.setHtmlRotation("_Fz", _fz);
      graph.setHtmlRotation("_FV", new float[]{
              screwLayout[0], preloadForce, 0
      });
      graph.setHtmlRotation("_FsMax", new float[]{
              screwLayout[0], scaledMaxForce, 0
      });
      graph.setHtmlRotation("_zero", new float[]{
              screwLayout[1], 0, 0
      });

      graph.setHtmlRotation("_force", new float[]{
              screwLayout[1], scaledMaxForce * 1.1f, 0
      });

      // The delta labels sit on the x axis at the total elongation and at the midpoints of the
      // screw and flange elongation spans.
      graph.setHtmlRotation("_delta", new float[]{
              screwLayout[5], 0, 0
      });
      graph.setHtmlRotation("_deltaS", new float[]{
              (screwLayout[2] + screwLayout[3]) / 2.0f,
              0,
              0
      });

      graph.setHtmlRotation("_deltaT", new float[]{
              (screwLayout[3] + screwLayout[5]) / 2.0f,
              0,
              0
      });

      // %.0f rounds to a whole number without grouping, for example "= 25935" for the default
      // pinned preload.
      graph.setLabelText("fvValue", String.format("= %.0f", preloadForce));

      refreshingFlag = false;
   }

   public ChartView[] charts;
   TableBar[] tableBars;

   /**
    * Morphs flangeOne toward stlModel by pressureValue on every sample, then returns a pose with
    * excessForce as the second entry and 90 as the fifth.
    */
   private float[] flangeTransform1(float sample, float dt) {
      flangeOne.morphTo(stlModel, pressureValue);

      return new float[]{
              0.0f, excessForce, 0.0f,
              0.0f, 90f, 0.0f
      };
   }

   /**
    * Mirrors flangeTransform1 with −excessForce and a different rotation. The mesh copy makes the
    * morph applied to flangeOne show on flangeTwo as well.
    */
   private float[] flangeTransform2(float sample, float dt) {
      // flangeTwo was built from flangeOne's mesh and shares it.
      flangeTwo.mesh = flangeOne.mesh;

      return new float[]{
              0.0f, -excessForce, 0.0f,
              180f, -20.0f, 0.0f
      };
   }

   /**
    * Deforms the screw on every sample through screwDeformer, so its shape follows preloadForce
    * and loadOffset as they are at sampling time.
    */
   private float[] screwMotion(float sample, float dt) {
      screw.applyDeform(screwDeformer);
      return new float[]{
              0.0f, loadOffset, 0.0f,
              180f, 0, 0
      };
   }

   /**
    * With a preload of 25935, screwSideCompliance 4.737e-6 and factorValue 200, the angle is
    * −(25935 × 0.2 × 4.737e-6 × 200 × 360), about −1769.
    */
   private float[] nutMotion(float sample, float dt) {
      // The nut turns by −preloadForce × 0.2 × screwSideCompliance × factorValue × 360 degrees.
      return new float[]{
              0.0f, negatedFlangeForce, 0.0f,
              180f, -preloadForce * 0.2f * screwSideCompliance * factorValue * 360f, 0
      };
   }

   public String flangeOneName;
   public StlModel flangeOne;
   public String flangeTwoName;
   public StlModel flangeTwo;
   public String screwName;
   public StlModel screw;
   public String nutName;
   public StlModel nut;
   public String vectorOneName;
   public VectorModel vectorOne;

   /**
    * The planes move symmetrically, at 0.8 times the screw's offset up and down.
    */
   private float[] planeOneMotion(float sample, float dt) {
      return new float[]{
              0.0f, loadOffset * 0.8f, 0.0f,
              0, 0, 0
      };
   }

   private float[] planeTwoMotion(float sample, float dt) {
      return new float[]{
              0.0f, loadOffset * -0.8f, 0.0f,
              0, 0, 0
      };
   }

   public String vectorTwoName;
   public VectorModel vectorTwo;

   /**
    * Besides returning its pose, this writes the offsets that the other three arrow motions read.
    * If it is sampled after them, they use the previous frame's values.
    */
   private float[] vectorOneMotion(float sample, float dt) {
      float[] values = computeForceSegment(loadFraction, preloadForce, operatingForce, currentOperatingForce, witchFactor);
      float[] springVec = new float[]{
              0.0f, loadOffset, 0.0f,
              0, 0, 0
      };
      // Both offsets scale force so that maxForce maps to 2. For example, a current load of 13000
      // gives 2 × 13000 / 26000 = 1.0.
      vectorTwoOffset = 2.0f * currentOperatingForce / maxForce;
      vectorOneOffset = 2.0f * values[0] / maxForce;
      vectorOne.update(vectorOneOffset);
      // vectorThree rides on top of vectorOne: its offset is loadOffset plus vectorOne's length.
      vectorThreeOffset = loadOffset + 1.0f * vectorOneOffset;
      return springVec;
   }

   public String vectorThreeName;
   public VectorModel vectorThree;
   /**
    * Draws the same length as vectorOne, the lower force, mirrored by the negated offset.
    */
   private float[] vectorTwoMotion(float sample, float dt) {
      vectorTwo.update(vectorOneOffset);
      return new float[]{
              0.0f, -loadOffset, 0.0f,
              0, 0, 0
      };
   }

   /**
    * vectorThree and vectorFour show the current operating load on top of the lower-force arrows.
    */
   private float[] vectorThreeMotion(float sample, float dt) {
      vectorThree.update(vectorTwoOffset);
      return new float[]{
              0.0f, (vectorThreeOffset), 0.0f,
              0, 0, 0
      };
   }

   public String vectorFourName;
   public VectorModel vectorFour;
   private float[] vectorFourMotion(float sample, float dt) {
      vectorFour.update(vectorTwoOffset);
      return new float[]{
              0.0f, -(vectorThreeOffset), 0.0f,
              0, 0, 0
      };
   }

   public String planeOneName;
   public Cube planeOne;
   public String planeTwoName;
   public Cube planeTwo;
   /**
    * Adapters that forward to the private motion methods. As field initializers they are set
    * before the constructor body passes them to the models.
    */
   Scene.SampleFunction flangeTransform1 = new Scene.SampleFunction() {

      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.flangeTransform1(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction flangeTransform2 = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.flangeTransform2(x, y);
         return worldPose;
      }
   };

   Scene.SampleFunction nutMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.nutMotion(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction screwMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.screwMotion(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction vectorOneMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.vectorOneMotion(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction vectorTwoMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.vectorTwoMotion(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction vectorThreeMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.vectorThreeMotion(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction vectorFourMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.vectorFourMotion(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction planeOneMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.planeOneMotion(x, y);
         return worldPose;
      }
   };
   Scene.SampleFunction planeTwoMotion = new Scene.SampleFunction() {
      @Override
      public float[] sample(float x, float y) {
         float[] worldPose = ScrewView.this.planeTwoMotion(x, y);
         return worldPose;
      }
   };

   /**
    * Assigned in the constructor by addPolygon. Every curve and label call goes through it.
    */
   Plot graph;

   PointMapper screwDeformer = new PointMapper() {
      @Override
      public float[] transform(float[] point) {
         return deformScrewPoint(point);
      }
   };

   // Deforms the screw mesh: points below the bend limit are stretched, points above it are shifted.
   float[] deformScrewPoint(float[] point) {
      float x = point[0];
      float y = point[1];
      float z = point[2];
      float force = preloadForce;
      // At zero force bendLimit is 1.8. It shrinks as force, screwSideCompliance and factorValue grow.
      float bendLimit = 1.8f - (force * 0.05f * screwSideCompliance * factorValue / 5.0f)
           - (factorValue / 2.0f * 0.05f * screwSideCompliance
              * MathUtils.max(0.0f, force));
      float stretch = (loadOffset * 2.0f);
      float upperLimit = 10.0f * bendLimit;
      float shift = stretch - bendLimit;
      float[] newCoord = new float[]{x, y, z};
      // Points from 0 to bendLimit are scaled so that bendLimit maps to stretch. For example, with
      // bendLimit 1.8 and loadOffset 1.0, y = 0.9 becomes 1.0.
      if (MathUtils.inBetween(0, y, bendLimit)) {
         newCoord = new float[]{x * 1.0f, stretch / bendLimit * y, z * 1.0f};
      }
      // Points from bendLimit up to 10 × bendLimit are shifted by stretch − bendLimit, so y = 5
      // becomes 5.2 in the same example. Both branches map y = bendLimit to stretch, and points
      // outside both ranges are unchanged.
      if (MathUtils.inBetween(bendLimit, y, upperLimit)) {
         newCoord = new float[]{x, y + shift, z};
      }
      return newCoord;
   }

   /**
    * Random rows that fzRandomLineCurve transforms into the band of short lines. It is replaced
    * when only settlingForceLoss changes.
    */
   float[][] pointBuffer = MathUtils.randomRows(16);
   /**
    * A single zero-length segment, returned until the first rebuild.
    */
   float[][] curveCache = new float[][]{{0.0f, 0.0f, 0.0f, 0.0f}};
   float lastCurveForce = -1.0f;
   float lastCurveDelta = -1.0f;

   /**
    * Every readout follows this pattern: snap the slider value into a range with marks, apply it
    * through the setter, format the returned value with the resolved pattern, and pass the text to
    * startAction.
    */
   public String fzReadout(float value) {
      String text = String.format(resolveName("fz"), fz(MathUtils.snapInterpolated(0, value, 30, fzLimits, 0.05f)));
      startAction(text);
      return text;
   }

   /**
    * Only this readout interpolates without snapping. forceFv then snaps the result to its force
    * marks.
    */
   public String forceFvReadout(float value) {
      String text = String.format(resolveName("forceFv"), forceFv(MathUtils.lerp(0, value, maxForce)));
      startAction(text);
      return text;
   }

   /**
    * The slider range ends at maxForce / 2, so the maxForce mark lies beyond it.
    */
   public String forceFkrReadout(float value) {
      String text = String.format(resolveName("forceFkr"), (forceFkr(MathUtils.snapInterpolated(0, value, maxForce / 2, new float[]{0, maxForce}, 0.05f))));
      startAction(text);
      return text;
   }

   /**
    * The range is half to double the starting deltaScrewValue, both computed once in the
    * constructor.
    */
   public String deltaScrewReadout(float value) {
      String text = String.format(resolveName("deltaScrew"), deltaScrew(MathUtils.snapInterpolated(deltaMin, value, deltaMax, new float[]{deltaMin, deltaMax}, 0.05f)));
      startAction(text);
      return text;
   }

   public String kaReadout(float value) {
      String text = String.format(resolveName("kA"), kA(MathUtils.snapInterpolated(1, value, 2, new float[]{1, 2}, 0.05f)));
      startAction(text);
      return text;
   }

   public String witchReadout(float value) {
      String text = String.format(resolveName("factorWitch"), (factorWitch(MathUtils.snapInterpolated(0, value, 100, new float[]{0, 100}, 0.05f))));
      startAction(text);
      return text;
   }

   public String payReadout(float value) {
      String text = String.format(resolveName("forcePay"), (forcePay(MathUtils.snapInterpolated(0, value, maxForce, new float[]{0, maxForce}, 0.05f))));
      startAction(text);
      return text;
   }

   /**
    * Snaps within 70000 to 300000 with a middle mark at 210000. Values above 285000 make the
    * flange rigid.
    */
   public String flangeReadout(float value) {
      String text = String.format(resolveName("EFlange"), flangeValueSetter(MathUtils.snapInterpolated(flangeLimitLow, value, flangeLimitMax, new float[]{flangeLimitLow, flangeLimitHigh, flangeLimitMax}, 0.05f)));
      startAction(text);
      return text;
   }

   public String omegaReadout(float value) {
      String text = String.format(resolveName("omega"), omega(MathUtils.snapInterpolated(1, value, 10, new float[]{1, 10}, 0.05f)));
      startAction(text);
      return text;
   }

   public String nReadout(float value) {
      String text = String.format(resolveName("n"), n(MathUtils.snapInterpolated(0.3f, value, 1, new float[]{0.3f, 1}, 0.05f)));
      startAction(text);
      return text;
   }

   public String defFactorReadout(float value) {
      String text = String.format(resolveName("defFactor"), defFactor(MathUtils.snapInterpolated(100, value, 500, new float[]{100, 500}, 0.05f)));
      startAction(text);
      return text;
   }


   public float flangeValueSetter(float modulus) {
      // For example, a modulus of 210000 gives about 7.93e-7. The value is overwritten with 0
      // below when the modulus counts as rigid.
      flangeCompliance = 0.16650149f / modulus;
      // near the upper limit the flange is treated as rigid
      if (modulus > flangeLimitMax * 0.95f) {
         modulus = 1E20f;
         flangeCompliance = 0.0f;
      }
      // In the rigid case, both the stored value and the value passed to layers[0] are 1E20 rather
      // than the slider value.
      flangeValue = modulus;
      return layers[0].setValue("EFlange", modulus);
   }

}
