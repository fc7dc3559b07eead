/*
 * Calls the listener's onShake when three jolts, each within 200 ms of the last, all fall within
 * 400 ms of the first. A jolt is a change of more than 10 in the sum of the three sensor values
 * against the sum stored at the last counted jolt.
 */
package com.dorroria.face.swap.juggler;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class ShakeDetector implements SensorEventListener {
    private long lastTime;
    private long windowStart=0;
    private int shakeCount=0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    
    
    private ShakeListener listener;

    public static interface ShakeListener {
        public void onShake();
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // Not used...
    }

    public final void setListener(final ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
    	
    	float x=event.values[0];
    	float y=event.values[1];
    	float z=event.values[2];
        // E.g. jolts at 0, 150 and 300 ms count 1, 2, 3 and fire, since 300 < 400. A gap of 200 ms
        // or more, or a shake report, resets every field, while a run past 400 ms only returns and
        // keeps its count and window.
        if(Math.abs(x+y+z-lastX-lastY-lastZ)>10)
        {
        	 final long time = System.currentTimeMillis();
             if(windowStart==0)
             {
             	windowStart=time;
             	lastTime=time;
             	
             }
             final long diffTime=time-lastTime;
             if(diffTime<200)
             {
             	lastTime=time;
             	shakeCount++;
             	lastX=x;
             	lastY=y;
             	lastZ=z;
             	if(shakeCount<3)
             		return;
             	final long diff = time - windowStart;
             	if(diff>=400)
             		return;
                listener.onShake();
     }
             windowStart = 0;
             shakeCount = 0;
             lastTime = 0;
            lastX = 0;
          lastY = 0;
             lastZ = 0;
        }
    }
}
