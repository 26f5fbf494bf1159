/*
 * Decides from sensor events whether the device is being shaken. Each call low-pass filters the
 * three axis values into a running baseline. It subtracts that baseline to get the quick motion,
 * then compares the summed absolute motion with the threshold that shakeLevel picks.
 */
package com.zalraren.drawnotek;

import android.hardware.SensorEvent;
import android.util.Log;

// -----------------------------------------------
// ShakeDeterminator Class: シェイクを検知する
// -----------------------------------------------
public class ShakeDeterminator {
    private static final int SHAKE_LEVEL = 20;
    private float[] currentOrientationValues = {0,0,0};
    private float[] currentAccelerationValues = {0,0,0};
    public int shakeLevel = 2;
    public int[] shakeParams = {999, 15, 20, 30};
    
    public boolean isShake(SensorEvent ev) {
        boolean result = false;

        // Level 0 turns detection off, so shakeParams[0] is never read, and shakeLevel must stay
        // within 0 to 3 because it indexes shakeParams.
        if (shakeLevel == 0) return false;
        
        //-------------------------------------
        // 端末の傾き状態を取得
        //-------------------------------------
        currentOrientationValues[0] =
                ev.values[0] * 0.1f + currentOrientationValues[0] * (1.0f - 0.1f);
        // Each axis keeps 90% of its old value and takes 10% of the new reading, so starting from
        // 0, a steady 9.8 gives 0.98 after one call.
        currentOrientationValues[1] =
                ev.values[1] * 0.1f + currentOrientationValues[1] * (1.0f - 0.1f);
        currentOrientationValues[2] =
                ev.values[2] * 0.1f + currentOrientationValues[2] * (1.0f - 0.1f);
        //-------------------------------------
        // 揺れの加速度を取得
        //-------------------------------------
        currentAccelerationValues[0] = ev.values[0] - currentOrientationValues[0];
        currentAccelerationValues[1] = ev.values[1] - currentOrientationValues[1];
        currentAccelerationValues[2] = ev.values[2] - currentOrientationValues[2];
        //-------------------------------------
        // ブレじゃないときの処理
        //-------------------------------------
        float targetValue = Math.abs(currentAccelerationValues[0])
                          + Math.abs(currentAccelerationValues[1])
                          + Math.abs(currentAccelerationValues[2]);
        // At the default level 2 the threshold is 20, so motion parts of 12, 6 and 3 sum to 21 and
        // count as a shake.
        if (targetValue > shakeParams[shakeLevel]) { // level
            Log.v("DrawNoteK", "SHAKE!:targetValue=" + targetValue + "/" + SHAKE_LEVEL);
            result = true;
        }
        return result;
    }
    
} // of class ShakeDeterminator
