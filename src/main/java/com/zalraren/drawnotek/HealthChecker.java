/*
 * Keeps a context and its activity manager in static fields so isLowMemory can ask the system
 * whether memory is low; init must run before isLowMemory, which uses the manager that init sets.
 */
package com.zalraren.drawnotek;

import android.app.ActivityManager;
import android.content.Context;

// ------------------------------------------
// Singletonクラス: アプリの状態チェックする
// ------------------------------------------
public class HealthChecker {
    static Context c = null;
    static ActivityManager actman = null;
    
    public static void init(Context c) {
        HealthChecker.c = c;
        actman = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
    }

    // lowMemory
    public static boolean isLowMemory() {
        ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
        actman.getMemoryInfo(meminfo);
        return meminfo.lowMemory;
    }
    
} // of class
