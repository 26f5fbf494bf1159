/*
 * Hosts the full-screen drawing view and ties it to the activity lifecycle. onResume loads
 * preferences, registers the accelerometer and lets the view load its file. onPause saves
 * preferences, caches the view's work and releases the sensor. Menu callbacks go to DrawNoteMenu
 * with the view, and picked pictures or notes come back through onActivityResult into the view. A
 * detected shake saves the drawing and clears it, and isPaused, shared by both lifecycle methods,
 * makes saving happen only after a successful resume.
 */
package com.zalraren.drawnotek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.util.Date;
import java.util.List;

public class DrawNoteK extends Activity implements SensorEventListener {
    public DrawNoteView view;
    private SensorManager sensorManager = null;
    private Boolean registeredSensor = false;
    public ShakeDeterminator shakeDeterminator = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HealthChecker.init(this);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Android requires requestWindowFeature to be called before setContentView, or it
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // pref and view are used by every later callback; an exception in this block is only
            // logged.
            pref = DrawNotePref.getInstance(this);
            DrawNoteMenu.main_activity = this;
            view = new DrawNoteView(getApplication());
            view.parent = this;
            setContentView(view);
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // menu関係のメソッド
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is stored on the view before DrawNoteMenu fills it.
        view.menu = menu;
        return DrawNoteMenu.onCreateOptionsMenu(menu, view);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DrawNoteMenu.onPrepareOptionsMenu(menu, view);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return DrawNoteMenu.onOptionsItemSelected(item, view);
    }

    // Dialog を表示中か?
    public Dialog penChange_dlg = null;
    public Dialog stamp_dlg = null;
    // アクティビティが開いている?
    public Boolean isPaused = true;
    // 設定
    public DrawNotePref pref = null;
    /**
     * Time in ms of the last shake that was acted on, used for the 3-second debounce in
     * onSensorChanged.
     */
    long time_shake = 0;

    @Override
    protected void onPause(){
        super.onPause();
        // Still true when onResume closed on low memory: nothing was loaded, so nothing is saved.
        if (isPaused) return;
        isPaused = true; // activity is closed
        // 設定を保存
        this.log("onPause");
        // Settings are saved first, then the view's cache, and the sensor is released last so no
        // shake is handled while paused.
        pref.saveConf();
        // 作業ファイルを保存
        view.saveToCacheFile();
        // Sensorを解除
        if (this.registeredSensor) {
            this.sensorManager.unregisterListener(this);
            this.registeredSensor = false;
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        view.log("DrawNoteK.");
        // Finishing here leaves isPaused true, so the following onPause returns without saving.
        if (HealthChecker.isLowMemory()) {
            showMessage("ERROR", getTextRes(R.string.low_memory_msg));
            finish();
            return;
        }
        isPaused = false; // activity hasn't been closed
        pref.loadConf();
        // Sensor
        try {
            if (sensorManager == null) {
                sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            }
            // センサのシェイク検出器を生成
            if (shakeDeterminator == null) {
                shakeDeterminator = new ShakeDeterminator();
            }
            // shake
            shakeDeterminator.shakeLevel = pref.getShakeLevel();
            // 有効にする
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // Only the first accelerometer is used; registeredSensor keeps whether registration
            // succeeded, so onPause unregisters only then.
            if (sensors.size() > 0) {
                Sensor sensor = sensors.get(0);
                registeredSensor = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            log("Sensor init error:" + e.getMessage());
        }
        try {
            // もし初回なら操作方法を表示
            if (pref.isFirst()) {
                DrawNoteMenu.showLicense();
                // Cleared right after showing, so the license appears only on the first run.
                pref.setFirst(false);
            }
        } catch (Exception e) {
            log("Init:" + e.getMessage());
        }
        // Runs last, after preferences and the sensor are set up.
        view.onResume(); // ファイルをロード
    }

    public static final int REQUEST_PASTE_PICTURE = 0xFF0032;
    public static final int REQUEST_OPEN_NOTE = 0xFF0033;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled result or a null Intent is ignored; the two request codes differ only in the
        // flag passed to loadFromStream.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == REQUEST_PASTE_PICTURE && data != null) {
            try {
                view.loadFromStream(this, data.getData(), false);
            } catch (Exception ex) {
                log(ex.getMessage());
            }
        }
        else
        if (requestCode == REQUEST_OPEN_NOTE && data != null) {
            try {
                view.loadFromStream(this, data.getData(), true);
            } catch (Exception ex) {
                log(ex.getMessage());
            }
        }
    }

    // ---------------------------------------------------
    // util関係
    public void showMessage(String caption, String message) {
        new AlertDialog.Builder(this)
                .setTitle(caption)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
    public void vibrate(int msec) {
        Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vib.vibrate(msec);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Sensor エベント用
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Shakes are ignored while a DrawNoteMenu dialog is shown.
            if (shakeDeterminator.isShake(event) && !DrawNoteMenu.dialog_isShown()) {
                // Shake!
                long now = new Date().getTime();
                // For example, a shake at 10000 ms after one acted on at 8000 ms gives 2000 < 3000
                // and is dropped, because time_shake only moves when a shake is acted on.
                if (now - time_shake < 3000) return;
                Log.v("DrawNoteK", "SHAKE");
                // Saved before the draw list is cleared, so the drawing is written out first.
                view.saveToFile();
                view.clearDrawList();
                time_shake = now;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // その他の関係
    public void log(String s) {
        Log.d("DrawNoteK", s);
    }
    public String getTextRes(int id) {
        return getResources().getString(id);
    }

    public String getAppKey() {
        return getTextRes(R.string.app_key);
    }

    public String getAppName() {
        return getTextRes(R.string.app_name);
    }

    // permission
    public static final int PERM_REQ_CODE = 0xFF10;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQ_CODE:
                // Only the first permission's result is checked; on grant, registerPhoto runs with
                // null.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    view.registerPhoto(null);
                }
                break;
            default: break;
        }
    }


}
