/*
 * Draws an interactive diagram on the first chart view and animates two mesh models and two vector
 * models from the same stress values. The outline comes from sigmaW, yieldStrength and
 * psiSigmaValue. Axes, a load bar, an overload bar and mode-dependent helper lines are laid over
 * it, with the mode chosen by ulf (1 to 3). Each table[0] row maps a slider offset to a range,
 * writes the field and pushes it to layers[0], and refreshPlot rebuilds every polygon and label on
 * change. The build methods write the shared field lines, and updateCubeOne writes pointY,
 * pointGamma, scale and offsetU, which the vector handlers and pointer read.
 */
package app.beam;

import android.content.Context;
import android.graphics.Color;

import app.chart.ChartView;
import app.chart.MathUtils;
import app.chart.Plot;
import app.chart.StlMesh;
import app.chart.TableBar;
import app.chart.ValueTable;
import app.jalvalio.Scene;
import app.jalvalio.StlModel;
import app.jalvalio.VectorModel;
import app.geometry.callbacks.ParameterControl;

import java.util.HashMap;

public class SmithChart extends Scene {
	public StlModel cubeOne = null; // main cube
	public StlModel cubeTwo = null; // additional cube
	public VectorModel vectorOne=null;
	public VectorModel vectorTwo=null;
	/**
	 * Each handler forwards the animation sample (u, v) to its private update method and returns
	 * that method's six-slot array.
	 */
	SampleFunction cubeOneHandler = new SampleFunction() {
		@Override
		public float[] sample(float u, float v) {
			return updateCubeOne(u, v);
		}

	};
	SampleFunction cubeTwoHandler = new SampleFunction() {
		@Override
		public float[] sample(float u, float v) {
			return updateCubeTwo(u, v);
		}
	};
	SampleFunction vectorOneHandler = new SampleFunction() {
		@Override
		public float[] sample(float u, float v) {
			return updateVectorOne(u, v);
		}
	};
	SampleFunction vectorTwoHandler = new SampleFunction() {
		@Override
		public float[] sample(float u, float v) {
			return updateVectorTwo(u, v);
		}
	};
	/**
	 * Created near the end of the constructor; refreshPlot, updateCubeOne and the line builders
	 * all draw into or read from it.
	 */
	Plot plot;
	public ChartView[] chartViews;
	TableBar[] tableBars;
	StlMesh smithModel;
	public String cubeOneName;
	public String cubeTwoName;
	public String vectorOneName;
	public String vectorTwoName;
	/**
	 * Default parameter set: sigmaU and sigmaO start at sigmaM ∓ sigmaA (80 and 280), matching
	 * what setSigmaM and setSigmaA would derive.
	 */
	float sigmaW=220.0f;
	float yieldStrength=620.0f;
	float psiSigmaValue=0.2f;
	float sigmaM=180.0f;
	float sigmaA=100.0f;
	float sigmaU=180-100;
	float sigmaO=180+100;
	float overLoad=1.0f;
	float ulf=2.0f;
	float overloadCenter=180.0f;
	float overloadAmplitude=100.0f;
	/**
	 * Written by updateCubeOne on each sample; pointY places the pointer tick, and scale and
	 * offsetU drive both vector models.
	 */
	float pointY;
	float pointGamma;
	float scale;
	float offsetU;
	/**
	 * The segment drawn as "oneLine"; only buildSmithLine, buildMidLines and buildBottomLines
	 * assign it, and refreshPlot reads it right after buildCoreLines.
	 */
	float[][] lines=null;
	private float sdValue=1.0f;
	String[] labels;
	
	public SmithChart(String name, Context context, float scale,
			float[] position, float[] angles, String labelList,
			float[] passes,ValueTable[] table,ChartView[] chartViews,TableBar[] tableBars) {
		this.chartViews=chartViews;
		this.tableBars=tableBars;
		// At least three "/"-separated labels are needed, because labels[0], labels[1] and
		// labels[2] are used below.
		labels=labelList.split("/");
		init("gSmith", name, context, scale, labels[0], new float[]{0f,0f,0f,0f,0f,0f},
				sampleFunction, passes,"gSmith = %f",table);
		smithModel = new StlMesh(context,"stlModels/smith/model_1.bin",scale);
		smithModel.mirror();
		cubeOne = new StlModel(cubeOneName = name + ".cube1", context, scale,
				"stlModels/smith/model_0.bin", angles, cubeOneHandler, labels[0], new float[]{0f,0f,1f,0f},table);
		cubeOne.recalcNormals();
		// Built from cubeOne rather than a file, and its handler later copies cubeOne's mesh
		// reference on every sample.
		cubeTwo = new StlModel(cubeTwoName = name + ".cube2", context,
				scale, cubeOne, angles, cubeTwoHandler, labels[0], new float[]{0f,0f,1f,0f},table);
		vectorOne= new VectorModel(vectorOneName = name + ".vector1", context, 
				1, new float[]{0.1f,0.6f,20,1}, 
				new float[]{0f,0f,0f,0f,0f,0f}, vectorOneHandler, labels[1], new float[]{0f,0f,1f,0f},table);
		vectorTwo= new VectorModel(vectorTwoName = name + ".vector2", context, 
				1, new float[]{0.1f,0.6f,20,1}, 
				new float[]{0f,0f,0f,180f,0f,0f}, vectorTwoHandler, labels[2], new float[]{0f,0f,1f,0f},table);	
		// Every row follows one pattern: setValue writes a field through its setter, formatValue
		// maps a slider offset through a slider method (which also changes state) to build the
		// label, and onChanged redraws the whole plot.
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setUlf(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("ULF");
			}
			
			@Override
			public String formatValue(float value) {
				return    formatUlfLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setSigmaW(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("sigmaW");
			}
			
			@Override
			public String formatValue(float value) {
				return    formatSigmaWLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setRe(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("Re");
			}
			
			@Override
			public String formatValue(float value) {
				return  formatReLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setSigmaM(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("sigmaM");
			}
			
			@Override
			public String formatValue(float value) {
				return formatSigmaMLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setSigmaA(val);
			}
			
			@Override
			public String[] getLabels() {
			    return MathUtils.parseTextTokens("sigmaA");
			}
			
			@Override
			public String formatValue(float value) {
				return formatSigmaALabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setSigmaU(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("sigmaU");
			}
			
			@Override
			public String formatValue(float value) {
				return formatSigmaULabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setSigmaO(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("sigmaO");
			}
			
			@Override
			public String formatValue(float value) {
				return formatSigmaOLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setPsiSigma(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("psiSigma");
			}
			
			@Override
			public String formatValue(float value) {
				return formatPsiSigmaLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setOverLoad(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("overLoad");
			}
			
			@Override
			public String formatValue(float value) {
				return  formatOverLoadLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		table[0].addRow(new ParameterControl() {			
			@Override
			public void setValue(float val) {
				setFz(val);
			}
			
			@Override
			public String[] getLabels() {
				return MathUtils.parseTextTokens("fz");
			}
			
			@Override
			public String formatValue(float value) {
				return formatFzLabel(value);
			}
			
			@Override
			public void onChanged() {
				refreshPlot();
				
			}
		});
		// The ULF row also gets a button whose click steps the mode through cycleUlf instead of
		// using the slider.
		this.tableBars[2]=table[0].buildButtonBar(chartViews, new String[]{""});
		tableBars[2].setListener(table[0].indexOf("ULF"), new TableBar.ItemListener() {
			
			@Override
			public boolean onItemClick(String id) {
				return cycleUlf();
			}
		});
		// The plot and its named polygons must exist before refreshPlot, because refreshPlot fills
		// each polygon by name and reads "smith" back for intersections.
		plot=chartViews[0].addPolygon("smith", 
				new float[]{0.1f,0.9f,0.18f,0.6f}, 
				new int[] {20,20}, 
				new float[]{0,0,0,0}, 
				false, true, 
				MathUtils.createPaint(Color.LTGRAY, 5), false);
		plot.addPolygon("smith", MathUtils.createPaint(Color.RED, 5));
		plot.addPolygon("ksyst", MathUtils.createPaint(Color.GRAY, 2));
		plot.addPolygon("bload", MathUtils.createPaint(Color.GREEN, 5));
		plot.addPolygon("aoverLoad", MathUtils.createPaint(Color.YELLOW, 5));
		plot.addPolygon("helpLines", MathUtils.createPaint(Color.GRAY, 2));
		plot.addPolygon("oneLine", MathUtils.createPaint(Color.WHITE, 4));
		plot.addPolygon("pointer", MathUtils.createPaint(Color.WHITE, 4));
		plot.addHtmlLabel("_sigmaU", context, MathUtils.createPaint(Color.GREEN, 0), -1f, new float[]{-1.1f,0.5f});
		plot.addHtmlLabel("_sigmaO", context, MathUtils.createPaint(Color.GREEN, 0), -1f, new float[]{-1.1f,1f});
		plot.addHtmlLabel("_sigmaM", context, MathUtils.createPaint(Color.GREEN, 0), -1f, new float[]{-1.1f,0.5f});
		plot.addHtmlLabel("_sigmaAp", context, MathUtils.createPaint(Color.GREEN, 0), -1f, new float[]{-1.1f,0.5f});
		plot.addHtmlLabel("_sigmaAm", context, MathUtils.createPaint(Color.GREEN, 0), -1f, new float[]{-1.1f,0.5f});
		plot.addHtmlLabel("_sigmaUs", context, MathUtils.createPaint(Color.YELLOW, 0), -1f, new float[]{0f,0f});
		plot.addHtmlLabel("_sigmaOs", context, MathUtils.createPaint(Color.YELLOW, 0), -1f, new float[]{0f,1f});
		plot.addHtmlLabel("_sigmaMs", context, MathUtils.createPaint(Color.YELLOW, 0), -1f, new float[]{0.1f,0.5f});
		plot.addHtmlLabel("_sd", context, MathUtils.createPaint(Color.YELLOW, 0), -1f, new float[]{0.1f,0.5f});
		plot.addHtmlLabel("_sigmaWU", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{-1.1f,1.1f});
		plot.addHtmlLabel("_sigmaWO", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{-1.1f,0.5f});
		plot.addHtmlLabel("_ReX", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{0.1f,0.0f});
		plot.addHtmlLabel("_ReY", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{-1.2f,1.1f});
		plot.addHtmlLabel("_zeroX", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{0.1f,0.1f});
		plot.addHtmlLabel("_zeroY", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{-1.1f,0.77f});
		plot.addHtmlLabel("_sigmaMv", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{-0.5f,0f});
		plot.addHtmlLabel("_sigmaD", context, MathUtils.createPaint(Color.WHITE, 0), -1f, new float[]{-1.1f,0f});
		plot.addLabel("sdValue", "_sd", MathUtils.createPaint(Color.YELLOW, 2));
		// The first refresh fills every polygon and label from the default parameters.
		refreshPlot();
	}
	
	private float[] updateCubeOne(float u, float v) {
		// The sample u drives an oscillation around sigmaM with amplitude sigmaA. Example: where
		// Scene.sine returns 0, pointY = 180, pointGamma = 180/620·0.2 ≈ 0.058 and scale =
		// (540/620)/2 ≈ 0.435.
		pointY=sigmaM+sigmaA*Scene.sine(u/10f);
		pointGamma=pointY/yieldStrength*0.2f*(1+Scene.sine(u/10f));
		// offsetU and scale are stored for updateVectorOne and updateVectorTwo, which read
		// whatever this method last wrote.
		offsetU=pointGamma/2*modelScale+0.52f;
		scale= (pointY*3/yieldStrength)/2;
		float[][] line=buildPointerLine();
		plot.setPolygonPoints("pointer", line, true);
		chartViews[0].invalidateSegment(plot, new float[]{sigmaM,sigmaU,line[0][2],sigmaO});
		// The cube is blended toward the mirrored smith mesh by pointGamma, so its shape follows
		// the oscillating stress.
		cubeOne.morphTo(smithModel, pointGamma);
		return new float[] { 0, 0, 0, 0, 0, 0 };
	}

	private float[] updateCubeTwo(float u, float v) {
		// Cube two follows cube one's mesh. The 180 in the fourth slot matches vectorTwo's
		// starting angles.
		cubeTwo.mesh = cubeOne.mesh;
		return new float[] { 0,0,0,180, 0,0 };
	}
	
	private float[] updateVectorOne(float u, float v) {
		// Both vectors share the scale from updateCubeOne and are pushed in opposite directions by
		// offsetU.
		vectorOne.update(scale*0.5f);
		return new float[] { 0,offsetU,0, 0,0,0 };
	}
	private float[] updateVectorTwo(float u, float v) {
		vectorTwo.update(scale*0.5f);
		return new float[] { 0,-offsetU,0, 0,0,0 };
	}
	public float setUlf(float val){
		// ulf takes the snapped value, while the layer receives the argument as passed.
		ulf= MathUtils.snapToNearest(val, new float[]{1,2,3}, 0.1f);
		layers[0].setValue("ULF", val);
		return val;
	}
	public float sliderOverLoad(float offset,float min,float max){
		// The slider offset spans -0.5 to 0.5, so -0.5 gives min and 0.5 gives max. Example with
		// 0.1 to 4: offset 0 gives 0.1 + 3.9·0.5 = 2.05.
		overLoad=(min)+(max-min)*(offset+0.5f);
		setOverLoad(overLoad);
		return overLoad;
	}
	// 1 if the segments cross, 0 if not, -1 if they are parallel;
	// the crossing point of the line through line1 is written to out[index], out[index+1]
	public int lineIntersect(float[] line1, float[] line2,int index, float[] out){
		int result = 0;
		// Segments are {x0, y0, x1, y1}; t runs along line1 and s along line2. The deltas are read
		// before out is written, so out may be line1 itself, as buildMidLines and buildSmithLine
		// use it.
		float s10x = line1[2] - line1[0], s10y = line1[3] - line1[1];
		float s32x = -line2[2] + line2[0], s32y = -line2[3] + line2[1];
		float den = s10x * s32y - s32x * s10y;
		if (den == 0){
			return -1;
		}
		float s02x = line2[0] - line1[0], s02y = line2[1] - line1[1];
		float s, t;
		s = (-s10y * s02x + s10x * s02y) / den;
		t = (s32y * s02x - s32x * s02y) / den;

		// The crossing point is written even when the segments miss, so out holds the crossing of
		// the extended lines. Example: (0,0)-(2,2) against (0,2)-(2,0) gives den = 8, s = t = 0.5,
		// out = (1,1), result 1.
		out[index+0] = line1[0] + (t * s10x);
		out[index+1] = line1[1] + (t * s10y);
		// The ranges exclude each segment's start point (t or s of 0) and include its end point.
		if (t <= 0 || t > 1) return result;
		if (s <= 0 || s > 1) return result;
		result = 1;
		return result;
	}
	public int intersectAny(float[] ray, float[][] lines, int index,
			float[] out) {
		// Segments are tried in order, and the first real crossing wins. When none cross, out
		// keeps the point from the last non-parallel segment tried, and the method returns 0.
		for (int i=0;i<lines.length;i++){
			if (lineIntersect(ray, lines[i], index, out)==1) return 1;
		}
		return 0;
	}

	public float sliderPsiSigma(float offset, float min, float max) {
		psiSigmaValue = min + (max - min) * (offset + 0.5f);
		setPsiSigma(psiSigmaValue);
		return psiSigmaValue;
	}

	/**
	 * A vertical segment at x = xPos, reaching width below and above y = xPos. For example,
	 * verticalSegment(180, 100) gives (180, 80) to (180, 280).
	 */
	float[][] verticalSegment(float xPos, float width) {
		// Both endpoints lie above and below the diagonal point (xPos, xPos), so the bar is
		// centred on y = x.
		return new float[][] {{xPos,xPos-width,xPos,xPos+width}};
	}

	public float sliderRe(float offset, float min, float max) {
		// yieldStrength also sets the upper slider range for sigmaA, sigmaM, sigmaO, sigmaU and
		// sigmaW the next time their labels are formatted.
		yieldStrength = min + (max - min) * (offset + 0.5f);
		setRe(yieldStrength);
		return yieldStrength;
	}

	/**
	 * With the defaults (sigmaW 220, Re 620, psiSigma 0.2) the ratio 0.355 exceeds psiSigma, so dx1
	 * = 400 / 0.8 = 500 and dy1 = 304 / 0.8 = 380. The outline is then (0,-220) → (500,380) →
	 * (620,620) → (500,620) → (0,220). The sliders keep psiSigma within 0 to 0.9, so 1 - psiSigma
	 * stays positive through them.
	 */
	float[][] buildSlopeLines() {
		float[][] result = null;
		// The two conditions are complementary, so exactly one branch builds the outline for
		// ordinary values. Each segment ends where the next begins, so intersectAny can walk it as
		// a chain.
		if (sigmaW / yieldStrength > psiSigmaValue) {
			float dx1 = (yieldStrength - sigmaW) / (1 - psiSigmaValue);
			float dy1 = -(2 * sigmaW - yieldStrength - (psiSigmaValue * yieldStrength))
					/ (1 - psiSigmaValue);
			result = new float[4][4];
			result[0][0] = 0;
			result[0][1] = -sigmaW;
			result[0][2] = dx1;
			result[0][3] = dy1;

			result[1][0] = dx1;
			result[1][1] = dy1;
			result[1][2] = yieldStrength;
			result[1][3] = yieldStrength;

			result[2][0] = yieldStrength;
			result[2][1] = yieldStrength;
			result[2][2] = dx1;
			result[2][3] = yieldStrength;

			result[3][0] = dx1;
			result[3][1] = yieldStrength;
			result[3][2] = 0;
			result[3][3] = sigmaW;
		}
		// Two-segment case: example sigmaW 100, Re 620, psiSigma 0.2 gives a ratio of 0.161 ≤ 0.2,
		// so dx1 = 500 and the outline is (0,-100) → (500,500) → (0,100).
		if (sigmaW / yieldStrength <= psiSigmaValue) {
			float dx1 = sigmaW / (psiSigmaValue);
			result = new float[2][4];
			result[0][0] = 0;
			result[0][1] = -sigmaW;
			result[0][2] = dx1;
			result[0][3] = dx1;

			result[1][0] = dx1;
			result[1][1] = dx1;
			result[1][2] = 0;
			result[1][3] = sigmaW;

		}
		return result;
	}

	public float sliderSigmaA(float offset, float min, float max) {
		sigmaA = min + (max - min) * (offset + 0.5f);
		setSigmaA(sigmaA);
		return sigmaA;
	}

	float[][] buildCoreLines() {
		// The cast truncates, so 2.9 selects mode 2. For any mode outside 1 to 3, a zero-length
		// segment is returned and lines keeps what an earlier call left.
		if ((int) ulf == 1) {
			return buildSmithLine();
		}
		if ((int) ulf == 2) {
			return buildMidLines();
		}
		if ((int) ulf == 3) {
			return buildBottomLines();
		}
		return new float[][] { { 0, 0, 0, 0 } };
	}

	public float sliderSigmaM(float offset, float min, float max) {
		sigmaM = min + (max - min) * (offset + 0.5f);
		setSigmaM(sigmaM);
		return sigmaM;
	}

	float[][] buildSmithLine() {
		// Side effect: the field lines gets this vertical, with its first point moved to where it
		// meets the smith outline. The returned segment is a fresh, unclipped one.
		lines = verticalSegment(sigmaM, sigmaW);
		// The vertical's lower end is clipped to the outline and its top is mirrored about y =
		// sigmaM. Example with defaults: (180,-40)-(180,400) meets (0,-220)→(500,380) at y = -4,
		// so lines becomes (180,-4)-(180,364).
		intersectAny(lines[0],
				plot.getPolygon("smith").points, 0,lines[0]);
		lines[0][3] = lines[0][0] * 2 - lines[0][1];
		return verticalSegment(sigmaM, sigmaW);
	}

	public float sliderSigmaO(float offset, float min, float max) {
		// Moving sigmaO keeps sigmaA and shifts the whole band. Example: sigmaO 300 with sigmaA
		// 100 gives sigmaU 100 and sigmaM 200. sigmaO itself is not pushed to layers here.
		sigmaO = min  + (max - min) * (offset + 0.5f);				
		sigmaU=sigmaO-2*sigmaA;
		layers[0].setValue("sigmaU", sigmaU);
		sigmaM=sigmaO-1*sigmaA;
		layers[0].setValue("sigmaM", sigmaM);				
		return sigmaO;
	}

	float[][] buildMidLines() {
		// Two rays from the origin through (sigmaM, sigmaM ± sigmaA), made ten times longer so
		// they reach the bounds.
		float[] line1 = new float[] { 0, 0, sigmaM * 10,
				(sigmaM + sigmaA) * 10 };
		float[] line2 = new float[] { 0, 0, sigmaM * 10,
				(sigmaM - sigmaA) * 10 };
		float[] bound = new float[] { 0, yieldStrength * 1.1f,
				yieldStrength * 1.1f, yieldStrength * 1.1f };
		float[][] ksyst = new float[][] { { 0, -sigmaW, yieldStrength * 1.1f,
				-sigmaW },
				{ yieldStrength * 1.1f, -sigmaW, yieldStrength * 1.1f,
						yieldStrength * 1.1f } };
		// The end of line1 is replaced by its crossing with y = 1.1·Re. The end of line2 is
		// replaced by its first crossing with the bottom or right edge. Example with defaults:
		// (0,0)-(438.4,682) and (0,0)-(682,303.1).
		lineIntersect(line1, bound,2, line1);
		intersectAny(line2, ksyst,2, line2);
		float[] bound2 = new float[4];
		// The crossing of each ray with the outline gives one end of the drawn line. With defaults
		// both rays meet it at x ≈ 291.2, so lines is the vertical (291.2,452.9)-(291.2,129.4).
		intersectAny(line1, plot.getPolygon("smith").points, 0, bound2);
		intersectAny(line2, plot.getPolygon("smith").points, 2, bound2);
		lines = new float[][] { bound2 };
		return new float[][] { line1, line2 };
	}

	public float sliderSigmaU(float offset, float min, float max) {
		sigmaU = min + (max - min) * (offset + 0.5f);		
		// Moving sigmaU keeps sigmaA: sigmaU 50 with sigmaA 100 gives sigmaO 250 and sigmaM 150.
		// sigmaU itself is not pushed to layers here.
		sigmaO=sigmaU+2*sigmaA;
		layers[0].setValue("sigmaO", sigmaO);
		sigmaM=sigmaU+1*sigmaA;
		layers[0].setValue("sigmaM", sigmaM);				
		return sigmaU;
	}

	float[][] buildBottomLines() {
		// A horizontal at y = sigmaU, wide enough to span the outline from -0.1·Re to 1.1·Re.
		float[] bound = new float[] { -0.1f * yieldStrength, sigmaU,
				yieldStrength * 1.1f, sigmaU };
		float[] bound2 = new float[4];
		intersectAny(bound, plot.getPolygon("smith").points, 0, bound2);
		// The end is the crossing mirrored across y = x in height: (x, 2x - sigmaU). Example with
		// defaults: y = 80 meets (0,-220)→(500,380) at x = 250, giving (250,80)-(250,420), with
		// horizontals at y = 80 and y = 420.
		bound2[2] = bound2[0];
		bound2[3] = bound2[0] * 2 - bound2[1];
		lines = new float[][] { bound2 };
		return new float[][] { bound,
				{ -0.1f * yieldStrength, lines[0][3], yieldStrength * 1.1f,
						lines[0][3] } };
	}

	public float sliderSigmaW(float offset, float min, float max) {
		sigmaW = min + (max - min) * (offset + 0.5f);
		setSigmaW(sigmaW);
		return sigmaW;
	}

	/* slider actions */
	public String formatFzLabel(float value) {
		// resolveName("fz") is used as the format pattern for the single float the slider returns,
		// and the formatted text is handed to startAction.
		String result = String.format(
				resolveName("fz"), 
				sliderFz(value, 1, 10)
				);
		startAction(result);
		return result;
	}

	/**
	 * For ulf outside 1 to 3, the previous center and amplitude are kept.
	 */
	float[][] buildOverloadLines() {		
		// Examples with sigmaM 180, sigmaA 100 and overLoad 2: mode 1 gives centre 180, mode 2
		// gives 360 and mode 3 gives 180 - 100 + 200 = 280, each with amplitude 200.
		if ((int) ulf == 1) {
			overloadCenter=sigmaM;
			overloadAmplitude=overLoad*sigmaA;
		}
		if ((int) ulf == 2) {
			overloadCenter=sigmaM*overLoad;
			overloadAmplitude=overLoad*sigmaA;
		}
		if ((int) ulf == 3) {
			overloadCenter=sigmaM-sigmaA+overLoad*sigmaA;
			overloadAmplitude=overLoad*sigmaA;
		}
		return verticalSegment(overloadCenter, overloadAmplitude);
	}

	/**
	 * MathUtils.omega is static, so fz is shared with everything that reads it rather than held per
	 * scene.
	 */
	public float sliderFz(float offset, float min, float max) {
		float value = min + (max - min) * (offset + 0.5f);			
		// setFz writes the same value to omega again and also pushes it to layers[0].
		MathUtils.omega=value;		
		setFz(MathUtils.omega);
		return MathUtils.omega;
	}

	public String formatOverLoadLabel(float value) {
		String result = String.format(
				resolveName("overLoad"), 
				sliderOverLoad(value, 0.1f, 4f)
				);
		startAction(result);
		return result;
	}

	float[][] buildPointerLine(){
		// A short tick to the right of the load bar at the animated pointY, 3% of yieldStrength
		// long (18.6 for Re 620).
		return new float[][]{
				new float[] {sigmaM,pointY,sigmaM+yieldStrength*0.03f,pointY}
		};
	}
	public float sliderUlf(float offset, float min, float max) {
		float value = min + (max - min) * (offset + 0.5f);
		// ulf is snapped here and then snapped again inside setUlf. The 0.5 to 3.5 range gives
		// each mode an equal band of slider travel.
		setUlf(ulf = MathUtils.snapToNearest(value, new float[]{1,2,3}, 0.1f ));
		return ulf;
	}

	public String formatPsiSigmaLabel(float value) {
		String result = String.format(
				resolveName("psiSigma"), 
				sliderPsiSigma(value, 0.0f, 0.90f)
				);
		startAction(result);
		return result;
	}

	float[][] buildKsystLines() {
		// The six guide segments are, in order: the x axis, the y axis down to -1.2·sigmaW, the
		// diagonal y = x, the horizontal at Re, the vertical at Re, and the horizontal at -sigmaW.
		float[][] ksyst = new float[6][4];
		ksyst[0][0] = yieldStrength * -0.1f;
		ksyst[0][1] = 0;
		ksyst[0][2] = yieldStrength * 1.1f;
		ksyst[0][3] = 0;

		ksyst[1][0] = 0;
		ksyst[1][1] = sigmaW * -1.2f;
		ksyst[1][2] = 0;
		ksyst[1][3] = yieldStrength * 1.1f;

		ksyst[2][0] = 0;
		ksyst[2][1] = 0;
		ksyst[2][2] = yieldStrength * 1.1f;
		ksyst[2][3] = yieldStrength * 1.1f;

		ksyst[3][0] = yieldStrength * -0.1f;
		ksyst[3][1] = yieldStrength;
		ksyst[3][2] = yieldStrength * 1.1f;
		ksyst[3][3] = yieldStrength;

		ksyst[4][0] = yieldStrength;
		ksyst[4][1] = yieldStrength * 1.1f;
		ksyst[4][2] = yieldStrength;
		ksyst[4][3] = sigmaW * -1.2f;

		ksyst[5][0] = yieldStrength * -0.1f;
		ksyst[5][1] = -sigmaW;
		ksyst[5][2] = yieldStrength * 1.1f;
		ksyst[5][3] = -sigmaW;

		return ksyst;
	}

	public String formatReLabel(float value) {
		String result = String.format(
				resolveName("Re"), 
				sliderRe(value, 300f, 1000f)
				);
		startAction( result );
		return result;
	}

	public boolean cycleUlf() {
		// Steps 1 → 2 → 3 → 1. A fractional value keeps its fraction, so 2.5 becomes 3.5 (mode 3)
		// and 3.2 becomes 4.2, which resets to 1.
		ulf += 1.0f;
		if (ulf >= 4.0f) ulf = 1.0f;
		// The toast text is looked up under "UL1", "UL2" or "UL3" from the truncated mode.
		MathUtils.showToast(resolveName(String.format("UL%d", (int)ulf)));
		refreshPlot();
		return true;
	}
	
	public String formatSigmaALabel( float value ) {
		String result = String.format(
			resolveName("sigmaA"), 
			sliderSigmaA(value, 0.0f, yieldStrength)
		);
		startAction(result);
		return result;
	}


	public void refreshPlot() {		
		// Layout is switched off and bounds reset before all polygons are replaced. The plot is
		// then invalidated and marked dirty at the end so the new shapes are drawn.
		plot.disableLayout();
		plot.resetBounds();
		plot.setPolygonPoints("smith", buildSlopeLines(), true);
		plot.setPolygonPoints("ksyst", buildKsystLines(), true);
		plot.setPolygonPoints("bload", verticalSegment(sigmaM, sigmaA), true);
		// Must run before the _sigmaUs, _sigmaOs, _sigmaMs and _sd positions below, because it
		// sets overloadCenter and overloadAmplitude.
		plot.setPolygonPoints("aoverLoad", buildOverloadLines(), true);
		// buildCoreLines assigns lines, so it must run before "oneLine" reads lines on the next
		// step.
		plot.setPolygonPoints("helpLines", buildCoreLines(), true);
		plot.setPolygonPoints("oneLine", lines, true);		
		plot.setHtmlRotation("_sigmaU", new float[] {(sigmaM),(sigmaM-sigmaA),0f});
		plot.setHtmlRotation("_sigmaO", new float[] {(sigmaM),(sigmaM+sigmaA),0f});
		plot.setHtmlRotation("_sigmaM", new float[] {(sigmaM),(sigmaM),0f});
		plot.setHtmlRotation("_sigmaAp", new float[] {(sigmaM),(sigmaM+sigmaA/2),0f});
		plot.setHtmlRotation("_sigmaAm", new float[] {(sigmaM),(sigmaM-sigmaA/2),0f});
		plot.setHtmlRotation("_sigmaUs", new float[] {(overloadCenter),(overloadCenter-overloadAmplitude),0f});
		plot.setHtmlRotation("_sigmaOs", new float[] {(overloadCenter),(overloadCenter+overloadAmplitude),0f});
		plot.setHtmlRotation("_sigmaMs", new float[] {(overloadCenter),(overloadCenter),0f});
		plot.setHtmlRotation("_sigmaWU", new float[] {0f,(-sigmaW),0f});
		plot.setHtmlRotation("_sigmaWO", new float[] {0f,(sigmaW),0f});
		plot.setHtmlRotation("_ReX", new float[] {(yieldStrength),0f,0f});
		plot.setHtmlRotation("_ReY", new float[] {0f,(yieldStrength),0f});
		plot.setHtmlRotation("_zeroX", new float[] {0f,0f,0f});
		plot.setHtmlRotation("_zeroY", new float[] {0f,0f,0f});		
		plot.setHtmlRotation("_sigmaD", new float[] {0f,(yieldStrength*0.75f),0f});				
		plot.setHtmlRotation("_sigmaMv", new float[] {(yieldStrength*0.75f),0f,0f});
		plot.setHtmlRotation("_sd", new float[] {(overloadCenter),(overloadCenter+overloadAmplitude*0.5f),0f});		
		// The ratio of the first values of "oneLine" and "aoverLoad" is computed with
		// MathUtils.divideOr and shown with two decimals next to the overload bar.
		sdValue=MathUtils.divideOr(
				plot.getPolygon("oneLine").valueAt(0), 
				plot.getPolygon("aoverLoad").valueAt(0), 1e-10f);
		plot.setLabelText("sdValue", String.format("%.2f", sdValue));		
		chartViews[0].invalidateShape(plot);
		plot.markDirty();
	}
	
	public String formatSigmaMLabel( float value ) {
		String result = String.format(
			resolveName("sigmaM"), 
			sliderSigmaM(value, 0f, yieldStrength)
		);
		startAction(result);
		return result;
	}
	
	public String formatSigmaOLabel( float value ) {
		String result = String.format(
			resolveName("sigmaO"), 
			sliderSigmaO(value, sigmaW, yieldStrength)
		);
						
		startAction(result);
		return result;
	}
	
	
	public String formatSigmaULabel( float value ) {
		String result = String.format(
			resolveName("sigmaU"), 
			sliderSigmaU(value, -sigmaW, yieldStrength)
		);
		
						
		startAction(result);
		return result;
	}

	public String formatSigmaWLabel( float value ) {
		String result = String.format(
			resolveName("sigmaW"), 
			sliderSigmaW(value, 0, yieldStrength)
		);
		startAction(result);
		return result;
	}


	public String formatUlfLabel( float value ) {
		String result = String.format(
			resolveName("ULF"), 
			sliderUlf(value, 0.5f, 3.5f )
		);
		startAction(result);
		return result;
	}

	public float setOverLoad(float val) {
		overLoad=val;
		layers[0].setValue("overLoad", overLoad);		
		return overLoad;
	}
	public float setPsiSigma(float val) {
		psiSigmaValue=val;
		layers[0].setValue("psiSigma", psiSigmaValue);		
		return psiSigmaValue;
	}
	
	public float setRe(float val) {
		yieldStrength=val;
		layers[0].setValue("Re", yieldStrength);		
		return yieldStrength;
	}
	
	public float setSigmaA(float val) {
		sigmaA=val;
		layers[0].setValue("sigmaA", sigmaA);
		// Changing the amplitude keeps sigmaM fixed and re-derives both limits: sigmaM 180 with
		// sigmaA 50 gives sigmaU 130 and sigmaO 230.
		sigmaU=sigmaM-sigmaA;
		layers[0].setValue("sigmaU", sigmaU);
		sigmaO=sigmaM+sigmaA;
		layers[0].setValue("sigmaO", sigmaO);	
		return sigmaA;
	}
	public float setSigmaM(float val) {
		sigmaM=val;
		layers[0].setValue("sigmaM", sigmaM);
		// Moving the mean keeps sigmaA and shifts both limits with it.
		sigmaU=sigmaM-sigmaA;
		layers[0].setValue("sigmaU", sigmaU);
		sigmaO=sigmaM+sigmaA;
		layers[0].setValue("sigmaO", sigmaO);
		return sigmaM;
	}
	public float setSigmaO(float val) {
		// Unlike setSigmaM and setSigmaA, this setter and setSigmaU change only their own value.
		sigmaO=val;
		layers[0].setValue("sigmaO", sigmaO);		
		return sigmaO;
	}
	public float setSigmaU(float val) {
		sigmaU=val;
		layers[0].setValue("sigmaU", sigmaU);		
		return sigmaU;
	}

	public float setSigmaW(float val) {
		sigmaW=val;
		layers[0].setValue("sigmaW", sigmaW);		
		return sigmaW;
	}
	
	public float setFz(float val) {
		MathUtils.omega=val;
		layers[0].setValue("fz", MathUtils.omega);
		return MathUtils.omega;
	}
	
	@Override
	public boolean register(HashMap<String, Scene> scenes) {
		// Registers the scene and its four child models under the names built in the constructor,
		// so each can be found by name.
		scenes.put(sceneName, this);
		scenes.put(cubeOneName, this.cubeOne);
		scenes.put(cubeTwoName, this.cubeTwo);
		scenes.put(vectorOneName, this.vectorOne);
		scenes.put(vectorTwoName, this.vectorTwo);		
		return true;
	}
		
}
