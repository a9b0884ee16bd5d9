/*
 * Interpolates a float vector from start toward target over a fixed number of steps, one step per
 * call to interpolateInto or getCurrent. Each step calls the chosen easing supplier, which
 * advances the shared elapsed counter and returns a factor, and every value becomes start plus
 * that factor times delta. Each constructor builds a map of easings keyed F0, F1 and F2 and sets
 * smoothstep as the default.
 */
package app.chart;

import app.geometry.callbacks.FloatSupplier;

import java.util.HashMap;

public class Tween {
    public Tween(){
        initEasings();
        start =  new float[]{0.0f};
        target = new float[]{1.0f};
        delta =  new float[]{1.0f};
        count = 1;
        duration = 100;
        // Starts finished because elapsed equals duration, so interpolateInto leaves its argument
        // alone until reset is called.
        elapsed = 100;
        progress = 1;
    }

    public Tween(int duration, String easeType){
        initEasings();
        // An easeType other than F0, F1 or F2 leaves easing null, and the first step then throws.
        easing = easings.get(easeType);
        this.duration = duration;
        elapsed = 0;
        progress = 0;
        count = 1;
        start =  new float[]{0.0f};
        target = new float[]{1.0f};
        delta =  new float[]{1.0f};
    }

    public Tween(float [] start, float [] target, int duration, String easeType){
        initEasings();
        easing = easings.get(easeType);
        count = start.length;
        // count comes from start, so target needs at least that many entries; a length mismatch
        // only shows a toast.
        if (start.length != target.length)  MathUtils.showToast("!!!");
        this.start = new float[count];
        for (int i=0; i<count; i++)  this.start[i] = start[i];
        this.target = new float[count];
        for (int i=0; i<count; i++)  this.target[i] = target[i];
        this.delta = new float[count];
        // start 2 and target 5 give a delta of 3.
        for (int i=0; i<count; i++)  this.delta[i] = target[i] - this.start[i];
        this.duration = duration;
        elapsed = 0;
        progress = 0;
    }

    // Easing values are computed from the step count before it was advanced.
    private float smoothStep(){
        // Once elapsed reaches duration this returns 1 without advancing, so a duration of 0 or
        // less is finished at once.
        if (elapsed >= duration){
            elapsed = duration;
            return 1.0f;
        }
        else elapsed++;
        // elapsed was already advanced, so the last step that runs gives t = 1. Duration 4 yields
        // 0.15625, 0.5, 0.84375, then 1.
        float t = ((float)elapsed)/duration;
        float p = (float)Math.pow(t, 2);
        float s = p*(3 -2*t);
        if (s > 1) s = 1;
        if (s < 0) s = 0;
        return s;
    }

    private float parabola(){
        if (elapsed >= duration){
            elapsed = duration;
            return 1.0f;
        }
        else elapsed++;
        // Duration 4 gives 0, 0.75, 1, 0.75, rising and falling back; isFinished then stops
        // interpolateInto after the fourth value.
        float t = ((float)(elapsed - 1))/duration;
        float s = 4*t*(1-t);
        if (s > 1) s = 1;
        if (s < 0) s = 0;
        return s ;
    }

    private float parabolaClamped(){
        if (elapsed >= duration){
            elapsed = duration;
            // Unlike parabola, a call after finishing returns 0, so getCurrent on a finished tween
            // gives start rather than target.
            return 0.0f;
        }
        else elapsed++;
        float t = ((float)(elapsed - 1))/duration;
        float s = 4*t*(1-t);
        if (s > 1) s = 1;
        if (s < 0) s = 0;
        return s ;
    }

    private void initEasings(){
        easings = new HashMap<String, FloatSupplier>();
        easings.put("F0", new FloatSupplier(){
            public float call(){
                return smoothStep();
            }
        });
        easings.put("F1", new FloatSupplier(){
            public float call(){
                return parabola();
            }
        });

        easings.put("F2", new FloatSupplier(){
            public float call(){
                return parabolaClamped();
            }
        });
        // Default easing, replaced only by the two constructors that take an easeType.
        easing = new FloatSupplier(){
            public float call(){
                return smoothStep();
            }
        };
    }

    public boolean interpolateInto(float [] X){
        // Returns true in both cases; when finished, X keeps its last values. X needs at least
        // count entries.
        if (isFinished()) return true;
        progress = easing.call();
        for (int i=0; i<count; i++){
            X[i]  = start[i] + progress*delta[i];
        }
        return true;
    }
    public float [] getTarget(){
        return target;
    }

    public float [] getCurrent(){
        float []  state = new float[count];
        // Unlike interpolateInto, this advances a step even after finishing and returns a new
        // array each time.
        progress = easing.call();
        for (int i=0; i<count; i++){
            state[i]  = start[i] + progress*delta[i];
        }
        return state;
    }

    public boolean isFinished(){
        return elapsed >= duration;
    }

    public void reset(){
        // Only elapsed is cleared; progress keeps the last factor until the next step.
        elapsed = 0;
    }

    private float [] start;
    private float [] target;
    private float [] delta;
    FloatSupplier  easing;
    HashMap<String, FloatSupplier> easings;
    int    count;
    int    duration;
    int    elapsed;
    /**
     * Last easing factor, written on each step.
     */
    public float  progress;
}
