/*
 * Maps x through one of two named functions, plus an offset: identity ("standard") or the sine p3
 * + p2·sin(p1 + p0·x) ("sinus"). setMode picks an offset so that offset plus the new function at x
 * equals t modulo period, then eases that offset toward zero through a Tween ramp that evaluate
 * reads while it runs.
 */
package app.chart;

import app.geometry.callbacks.ScalarFunction;

import java.util.HashMap;

public class ParamCurve // Manages a set of named curve functions
{	
	HashMap<String, ScalarFunction> functions = new HashMap<String, ScalarFunction>();
		
	public float[] params = new float[] {1.0f, 0.0f, 1.0f, 0.0f};
	public String mode = "standard";
		
	public ScalarFunction function; /**
	 * runtime processing: 
	 */
	Tween ramp = new Tween();
	float offset = 0.0f;
	public float evaluate(float x)
	{
		// The offset follows the ramp only while the ramp runs; after it finishes, the field keeps
		// the last value read.
		if (!ramp.isFinished()) { offset = ramp.getCurrent()[0]; }
		return this.offset + function.compute(x, params);
	}
	public float setMode(String mode, float[] params, int steps, float x, float t, float period)
	{
		// Switching between the two modes either way wraps x into one period: x 7.5 with period 2
		// becomes 1.5.
		if (mode.equals("sinus") && this.mode.equals("standard")) { x %= period; }
		if (mode.equals("standard") && this.mode.equals("sinus")) { x %= period; }
		
		this.mode = mode;
		this.function = functions.get(mode);
		this.setParams(params);
		// normalize new offset:
		this.offset = (t - function.compute(x, this.params)) % period;
		this.ramp = new Tween(new float[] {this.offset}, new float[] {0}, steps, "F0");
		return x;
	}
	/**
	 * Copies exactly four values, so params needs at least four.
	 */
	public void setParams(float[] params) { for (int i = 0; i < 4; i++) { this.params[i] = params[i]; } }
	public ParamCurve(String mode, float[] params)
	{
		functions.put("standard", new ScalarFunction() { @Override public float compute(float x, float[] p) { return x;
		}});
		functions.put("sinus", new ScalarFunction() { @Override public float compute(float x, float[] p) { 
			return (float)(p[3] + p[2] * Math.sin(p[1] + p[0] * x));  // y = y0 + A * sin(c + b*x) 
		}});
		this.function = this.functions.get(mode);
		this.mode = mode;
		this.setParams(params);
	}
}
