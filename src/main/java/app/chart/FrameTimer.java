/*
 * Tracks frame timing from the uptime clock; each tick stores time since construction and since
 * the previous tick, and drives ten slots whose boolean states flip at different periods.
 */
package app.chart;

import android.os.SystemClock;

public class FrameTimer {
	public long elapsed;
	long delta;
	long startTime;
	long previousTime;
	long lastTime;
	int slotCount= 10;
	long[] slotTimes= new long[slotCount];
	boolean[] slotStates;
	public FrameTimer() {
		for (int i=0; i<slotCount; i++)
			slotTimes[i]=0;
		slotStates= new boolean[slotCount];
		for (int i=0; i<slotCount; i++)
			slotStates[i]= true;
		startTime= SystemClock.uptimeMillis();
		tick();
	}

	public void tick() {
		lastTime= SystemClock.uptimeMillis();
		delta =  lastTime-startTime;
		elapsed= lastTime-previousTime;
		for (int i=0; i<slotCount; i++)
		{
			slotTimes[i]+= elapsed;
			// Slot i flips after more than (i+1)*100 ms have accumulated; slot 0 needs over 100
			// ms, slot 9 over 1000 ms. Any overshoot is dropped by resetting to zero.
			if (slotTimes[i]>(i+1)*100)
			{
				slotTimes[i]=0;
				slotStates[i]=!slotStates[i];
			}
		}
		previousTime= lastTime;
	}

}
