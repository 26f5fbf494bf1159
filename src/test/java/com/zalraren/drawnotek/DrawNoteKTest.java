/*
 * Robolectric tests that drive DrawNoteK as a user would, through touches, menu items, dialog
 * buttons, sensor events and activity results. They check pixels of the view's bitmap, files in
 * its save folder, toasts, started intents and shared preferences. Before each test, launch builds
 * a fresh activity with the preference singleton reset, so only files and shared preferences carry
 * over from earlier work. restart tears the activity down and relaunches it the same way to show
 * what survives. Every action helper idles the main looper so posted work and dialogs settle
 * before the asserts, while idleFor advances the clock to run timed work such as the clear
 * animation and long-press timers.
 */
package com.zalraren.drawnotek;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of shared/jobs.md, run from the launcher activity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class DrawNoteKTest {
    /**
     * Opaque blue in ARGB, which the tests expect as the pen colour before any colour is chosen.
     */
    private static final int BLUE = 0xff0000ff;
    private ActivityController<DrawNoteK> controller;
    private DrawNoteK activity;
    private DrawNoteView view;

    @Before
    public void launch() {
        create();
        // No saved state is passed to postCreate, so the activity starts as a fresh launch.
        controller.start().postCreate(null).resume().visible();
        idle();
    }

    /** A new process: the preference singleton goes, the accelerometer is there. */
    private void create() {
        // Clears the static instance field so the next activity builds its preferences anew, as in
        // a new process; otherwise values cached by an earlier test or activity would leak in.
        ReflectionHelpers.setStaticField(DrawNotePref.class, "instance", null);
        controller = Robolectric.buildActivity(DrawNoteK.class).create();
        activity = controller.get();
        view = activity.view;
        // The accelerometer is added after create and before resume, so that shake() finds it
        // through getDefaultSensor.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private void restart() {
        // After a full teardown, launch also resets the preference singleton, so only what was
        // written to disk or to shared preferences survives.
        controller.pause().stop().destroy();
        launch();
    }

    private void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long ms) {
        // Moves the main looper clock forward by ms and runs whatever falls due; for example,
        // idleFor(2000) lets the clear animation finish.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void touch(int action, int x, int y) {
        // Uses down time, event time and meta state of 0, and idles after each event so the view
        // handles it before the next one.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private void stroke(int x1, int y1, int x2, int y2, int moves) {
        touch(ACTION_DOWN, x1, y1);
        for (int i = 1; i <= moves; i++) {
            // Intermediate points come from integer interpolation; for example, stroke(40, 100,
            // 200, 100, 4) moves through x = 80, 120, 160 and 200 at y 100, so the last move
            // already lands on the end point.
            touch(ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
        }
        touch(ACTION_UP, x2, y2);
    }

    private int px(int x, int y) {
        // Reads the view's backing bitmap, which holds only what was drawn; screen() instead
        // paints the whole view, including anything drawn only at draw time, such as the pen
        // animation.
        return view.bmp.getPixel(x, y);
    }

    private Bitmap screen() {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private Menu menu() {
        // A fresh menu is created and prepared on every call, so its enabled states and titles
        // reflect the activity's current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        MenuItem item = menu().findItem(id);
        // Fails the test if it selects an item that the menu has disabled.
        assertTrue(item.isEnabled());
        activity.onOptionsItemSelected(item);
        idle();
    }

    private Dialog pen() {
        // Touches two pixels inside the bottom-right corner, where job01 finds the blue pen sign,
        // and expects that touch alone to show penChange_dlg.
        touch(ACTION_DOWN, view.getWidth() - 2, view.getHeight() - 2);
        assertTrue(activity.penChange_dlg.isShowing());
        return activity.penChange_dlg;
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private AlertDialog dialog() {
        // This is the most recently shown alert dialog, which may already be dismissed; job01 and
        // job16 use its identity to prove that no new dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private void item(int index) {
        // Clicks a row of the latest list dialog by index.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    private void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private void shake(float force) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Delivers one reading to every registered listener, with the force on the x axis only.
        shadowOf(sensors).sendSensorEventToListeners(accel(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), force));
        idle();
    }

    private static SensorEvent accel(Sensor sensor, float force) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {force, 0, 0}).build();
    }

    private File[] notes() {
        // Only names starting with "D" count, matching the dated names that saves produce.
        return view.getSavePath().listFiles((dir, name) -> name.startsWith("D"));
    }

    /**
     * Writes a solid w by h PNG, used to place existing files in the save folder before a test.
     */
    private static File png(File file, int w, int h, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void lowMemory(boolean low) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.lowMemory = low;
        // Every later getMemoryInfo call on this service reports the given lowMemory flag.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void job01_startShowsWhiteCanvasWithPenSignAndTheAboutTextOnce() {
        Bitmap shot = screen();
        assertEquals(Color.WHITE, shot.getPixel(view.getWidth() / 2, view.getHeight() / 2));
        assertEquals(BLUE, shot.getPixel(view.getWidth() - 3, view.getHeight() - 3));
        assertEquals(Color.WHITE, shot.getPixel(view.getWidth() - view.getWidth() / 8 - 3, view.getHeight() - 3));
        AlertDialog about = dialog();
        assertTrue(message().startsWith(text(R.string.copyright)));
        assertFalse(activity.pref.isFirst());
        restart();
        assertSame(about, dialog());
    }

    @Test
    public void job02_drawLinesTapsAndPenAnimation() {
        // A stroke from x 40 to x 200 at y 100 paints (120, 100) blue but leaves (120, 110) white.
        // A tap at (100, 300) leaves a blue mark at (103, 303). On screen, (108, 310) is not white
        // right after the tap and is white again 2 seconds later, so the tap also starts a short
        // animation.
        stroke(40, 100, 200, 100, 4);
        assertEquals(BLUE, px(120, 100));
        assertEquals(Color.WHITE, px(120, 110));
        touch(ACTION_DOWN, 100, 300);
        touch(ACTION_UP, 100, 300);
        assertEquals(BLUE, px(103, 303));
        assertNotEquals(Color.WHITE, screen().getPixel(108, 310));
        idleFor(2000);
        assertEquals(Color.WHITE, screen().getPixel(108, 310));
    }

    @Test
    public void job03_penDialogSetsWidthAndColour() {
        // setProgress(19) gives a pen size of 20, so size is progress + 1. A red line at y 100
        // then reaches y 109 but not y 111, about half the width on each side. Picking a colour
        // closes the dialog, and reopening it from the menu shows the same dialog with its
        // progress kept.
        Dialog dlg = pen();
        SeekBar bar = dlg.findViewById(R.id.PenSizeBar);
        bar.setProgress(19);
        assertEquals(20, activity.pref.getPenSize());
        click(dlg, R.id.radio_red);
        assertFalse(dlg.isShowing());
        stroke(40, 100, 200, 100, 2);
        assertEquals(Color.RED, px(120, 109));
        assertEquals(Color.WHITE, px(120, 111));
        menu(DrawNoteMenu.MENU_PEN_SIZE);
        assertTrue(dlg.isShowing());
        assertEquals(19, bar.getProgress());
        click(dlg, R.id.cbtn8);
        assertEquals(Color.rgb(255, 160, 0), activity.pref.getPenColor());
    }

    @Test
    public void job03_fingerHeldStillOpensThePenDialog() {
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_MOVE, 120, 100);
        idleFor(400);
        assertEquals(null, activity.penChange_dlg);
        touch(ACTION_UP, 120, 100);
        touch(ACTION_DOWN, 100, 200);
        touch(ACTION_UP, 100, 200);
        idleFor(400);
        assertEquals(null, activity.penChange_dlg);
        touch(ACTION_DOWN, 100, 300);
        idleFor(40);
        touch(ACTION_UP, 100, 300);
        touch(ACTION_DOWN, 100, 300);
        idleFor(240);
        assertEquals(null, activity.penChange_dlg);
        idleFor(160);
        assertTrue(activity.penChange_dlg.isShowing());
    }

    @Test
    public void job03_penDialogButtonsRunTheirJobs() {
        // Each pen-dialog button is checked in turn. Save shows the saved toast and writes one
        // note, Send starts a chooser, and Clear starts the animation; after 2 s, Undo brings the
        // stroke back. About opens an http page. Other lists three entries, and choosing the third
        // closes the pen dialog and opens the four-level shake list.
        stroke(40, 100, 200, 100, 2);
        click(pen(), R.id.btnSave);
        assertEquals(text(R.string.msg_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, notes().length);
        click(pen(), R.id.btnSend);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        click(pen(), R.id.btnClear);
        assertTrue(view.isPlayingAnime());
        idleFor(2000);
        click(pen(), R.id.btnUndo);
        assertEquals(BLUE, px(120, 100));
        click(pen(), R.id.btnAboutDrawNoteK);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http", page.getData().getScheme());
        Dialog dlg = pen();
        click(dlg, R.id.btnOther);
        assertArrayEquals(new CharSequence[] {text(R.string.menu_open), text(R.string.menu_open_note),
            text(R.string.menu_shake)}, shadowOf(dialog()).getItems());
        item(2);
        assertFalse(dlg.isShowing());
        assertEquals(4, shadowOf(dialog()).getItems().length);
    }

    @Test
    public void job04_clearKeepsSnapshotAnimatesThenWhitens() {
        // Clearing right after a save keeps an undo snapshot, resets the target file to "" and
        // vibrates for 100 ms. The bitmap keeps the stroke until the 2-second animation ends and
        // turns white only then.
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_SAVE);
        menu(DrawNoteMenu.MENU_CLEAR_SCREEN);
        assertTrue(view.isPlayingAnime());
        assertTrue(view.canUndo());
        assertEquals("", view.getTargetFile());
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(BLUE, px(120, 100));
        idleFor(2000);
        assertFalse(view.isPlayingAnime());
        assertEquals(Color.WHITE, px(120, 100));
    }

    @Test
    public void job05_undoBringsBackTheLastSnapshot() {
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_CLEAR_SCREEN);
        idleFor(2000);
        menu(DrawNoteMenu.MENU_UNDO);
        assertEquals(BLUE, px(120, 100));
    }

    @Test
    public void job06_saveWritesPngAndRegistersItAfterThePermission() {
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_SAVE);
        File saved = new File(view.getTargetFile());
        assertEquals(view.getSavePath(), saved.getParentFile());
        assertTrue(saved.getName().matches("D\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
        assertEquals(BLUE, BitmapFactory.decodeFile(saved.getPath()).getPixel(120, 100));
        assertEquals(text(R.string.msg_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.camerarool_msg), message());
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        assertTrue(media.getInsertStatements().isEmpty());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(saved.getPath(),
                media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void job06_savingOverAnExistingFileAsksOverwriteOrNewFile() throws Exception {
        File old = png(new File(view.getSavePath(), "D2000-01-01_00-00-00.png"), 10, 10, Color.GREEN);
        activity.pref.setCurFilename(old.getPath());
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_SAVE);
        assertEquals(text(R.string.overwrite_file), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        File fresh = new File(view.getTargetFile());
        assertNotEquals(old, fresh);
        assertEquals(BLUE, BitmapFactory.decodeFile(fresh.getPath()).getPixel(120, 100));
        assertEquals(10, BitmapFactory.decodeFile(old.getPath()).getWidth());
        activity.pref.setCurFilename(old.getPath());
        menu(DrawNoteMenu.MENU_SAVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(old.getPath(), view.getTargetFile());
        assertEquals(BLUE, BitmapFactory.decodeFile(old.getPath()).getPixel(120, 100));
    }

    @Test
    public void job06_failedSaveShowsTheError() throws Exception {
        File notADir = png(new File(view.getSavePath(), "block"), 1, 1, Color.RED);
        // Points the current filename inside a regular file, so its parent cannot be a directory
        // and the write fails. The error dialog appears and the target file is reset to "".
        activity.pref.setCurFilename(new File(notADir, "x.png").getPath());
        menu(DrawNoteMenu.MENU_SAVE);
        assertEquals(text(R.string.err_saved), message());
        assertEquals("", view.getTargetFile());
    }

    @Test
    public void job07_sendOffersThePngToAMailer() {
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_MAILER);
        // The chooser wraps an ACTION_SEND with a PNG stream; the stream is send.png in the save
        // folder and holds the current drawing.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(text(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(view.getSavePath(), "send.png"), sent);
        assertEquals(BLUE, BitmapFactory.decodeFile(sent.getPath()).getPixel(120, 100));
        // With activity checking on, Robolectric refuses intents that no activity resolves, so the
        // second send reaches the "No Mailer!!" branch.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(DrawNoteMenu.MENU_MAILER);
        assertEquals("No Mailer!!", message());
    }

    @Test
    public void job08_pastedPhotoIsShrunkByAWholeFactorAndCentred() throws Exception {
        stroke(40, 100, 200, 100, 2);
        Uri photo = Uri.fromFile(png(new File(activity.getCacheDir(), "photo.png"), 700, 100, Color.RED));
        menu(DrawNoteMenu.MENU_PASTE_PHOTO);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(BLUE, px(120, 100));
        menu(DrawNoteMenu.MENU_PASTE_PHOTO);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        int cy = view.getHeight() / 2;
        assertEquals(Color.WHITE, px(120, 100));
        assertEquals(Color.RED, px(1, cy));
        assertEquals(Color.RED, px(view.getWidth() / 2, cy + 20));
        assertEquals(Color.WHITE, px(view.getWidth() / 2, cy + 30));
    }

    @Test
    public void job09_openNoteListsNotesNewestFirstLoadsAndClearsAll() throws Exception {
        File dir = view.getSavePath();
        File older = png(new File(dir, "D2026-01-01_00-00-00.png"), 20, 20, Color.RED);
        File newer = png(new File(dir, "D2026-02-01_00-00-00.png"), 20, 20, Color.GREEN);
        png(new File(dir, "memo.png"), 20, 20, Color.GREEN);
        png(new File(dir, "send.png"), 20, 20, Color.GREEN);
        png(new File(dir, "drawnotek.cache"), 20, 20, Color.GREEN);
        new File(dir, "Dfolder").mkdir();
        menu(DrawNoteMenu.MENU_OPEN_NOTE);
        assertArrayEquals(new CharSequence[] {"memo.png", newer.getName(), older.getName(),
            text(R.string.menu_clear_files)}, shadowOf(dialog()).getItems());
        item(2);
        assertEquals(Color.RED, px(10, 10));
        assertEquals(Color.WHITE, px(30, 30));
        assertEquals(older.getPath(), view.getTargetFile());
        menu(DrawNoteMenu.MENU_OPEN_NOTE);
        item(3);
        assertArrayEquals(new CharSequence[] {text(R.string.go_delete), text(R.string.cancel)},
                shadowOf(dialog()).getItems());
        item(1);
        assertEquals(Color.RED, px(10, 10));
        assertTrue(older.exists());
        menu(DrawNoteMenu.MENU_OPEN_NOTE);
        item(3);
        item(0);
        assertEquals(text(R.string.deleted), message());
        assertFalse(older.exists() || newer.exists());
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"Dfolder", "drawnotek.cache", "memo.png", "send.png"}, left);
        new File(dir, "memo.png").delete();
        menu(DrawNoteMenu.MENU_OPEN_NOTE);
        assertEquals(text(R.string.no_notes), message());
    }

    @Test
    public void job10_deleteRemovesTheCurrentFileAfterYes() {
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_SAVE);
        File saved = new File(view.getTargetFile());
        menu(DrawNoteMenu.MENU_DELETE_FILE);
        assertTrue(message().contains(saved.getPath()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(saved.exists());
        menu(DrawNoteMenu.MENU_DELETE_FILE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertEquals(text(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(view.isPlayingAnime());
        assertEquals("", view.getTargetFile());
    }

    @Test
    public void job11_setNameCleansAsksAndRenames() {
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_SET_NAME);
        assertEquals(text(R.string.app_name), ((EditText) shadowOf(dialog()).getView()).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.msg_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(view.getSavePath(), text(R.string.app_name) + ".png").exists());
        menu(DrawNoteMenu.MENU_SET_NAME);
        answer(" my/memo ");
        assertEquals(text(R.string.invalid_filename), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("mymemo", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        File memo = new File(view.getSavePath(), "mymemo.png");
        assertEquals(memo.getPath(), view.getTargetFile());
        assertEquals(BLUE, BitmapFactory.decodeFile(memo.getPath()).getPixel(120, 100));
        assertEquals(text(R.string.msg_saved), ShadowToast.getTextOfLatestToast());
        menu(DrawNoteMenu.MENU_SET_NAME);
        answer("mymemo");
        assertEquals(text(R.string.overwrite_file_msg), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(text(R.string.msg_not_saved), ShadowToast.getTextOfLatestToast());
        menu(DrawNoteMenu.MENU_SET_NAME);
        answer("other");
        File other = new File(view.getSavePath(), "other.png");
        assertEquals(other.getPath(), view.getTargetFile());
        assertTrue(other.exists());
        assertFalse(memo.exists());
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        ContentValues row = rows.get(rows.size() - 1).getContentValues();
        assertEquals(other.getPath(), row.getAsString(MediaStore.Images.Media.DATA));
        assertEquals(other.length(), (long) row.getAsLong(MediaStore.Images.Media.SIZE));
        menu(DrawNoteMenu.MENU_SET_NAME);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(other.getPath(), view.getTargetFile());
    }

    @Test
    public void job12_shakeLevelIsSetOnOkAndKept() {
        menu(DrawNoteMenu.MENU_SHAKE_CONFIG);
        assertArrayEquals(new CharSequence[] {"OFF", "LIGHT", "NORMAL", "HARD"}, shadowOf(dialog()).getItems());
        item(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, activity.shakeDeterminator.shakeLevel);
        menu(DrawNoteMenu.MENU_SHAKE_CONFIG);
        item(0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, activity.shakeDeterminator.shakeLevel);
        restart();
        assertEquals(3, activity.shakeDeterminator.shakeLevel);
        // A second activity in the same process, as after a rotation: LIGHT is kept and stored.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(DrawNoteK.class).setup();
        activity = controller.get();
        menu(DrawNoteMenu.MENU_SHAKE_CONFIG);
        item(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // The pause and resume check that LIGHT outlives the lifecycle and is stored under the
        // shakeLevel key.
        controller.pause().resume();
        assertEquals(1, activity.shakeDeterminator.shakeLevel);
        assertEquals(1, activity.getSharedPreferences(DrawNotePref.PREFS_NAME, Context.MODE_PRIVATE).getInt("shakeLevel", 0));
    }

    @Test
    public void job13_shakeSavesAndClears() {
        stroke(40, 100, 200, 100, 2);
        shake(30);
        assertEquals(1, notes().length);
        assertEquals(BLUE, BitmapFactory.decodeFile(notes()[0].getPath()).getPixel(120, 100));
        assertTrue(view.isPlayingAnime());
        idleFor(2000);
        assertEquals(Color.WHITE, px(120, 100));
    }

    @Test
    public void job13_shakeIsIgnoredWithinThreeSecondsAndWhileThePenDialogIsOpen() {
        shake(30);
        idleFor(2000);
        stroke(40, 100, 200, 100, 2);
        shake(-30);
        assertFalse(view.isPlayingAnime());
        activity.time_shake -= 3000;
        pen();
        shake(30);
        assertFalse(view.isPlayingAnime());
        activity.penChange_dlg.dismiss();
        shake(-30);
        assertTrue(view.isPlayingAnime());
    }

    @Test
    public void shakeThresholdsFollowTheLevel() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        int[][] cases = {{2, 22, 0}, {2, 23, 1}, {1, 17, 1}, {0, 1000, 0}};
        for (int[] c : cases) {
            ShakeDeterminator shake = new ShakeDeterminator();
            shake.shakeLevel = c[0];
            // the first event keeps nine tenths of its force as acceleration
            assertEquals("level " + c[0] + ", force " + c[1], c[2] == 1, shake.isShake(accel(sensor, c[1])));
        }
    }

    @Test
    public void job14_aboutShowsCopyrightAndDescription() {
        menu(DrawNoteMenu.MENU_ABOUT);
        assertEquals(text(R.string.app_name), shadowOf(dialog()).getTitle().toString());
        assertEquals(text(R.string.copyright) + "\n\n" + text(R.string.desc), message());
    }

    @Test
    public void job15_workIsKeptAcrossRestarts() {
        Dialog dlg = pen();
        ((SeekBar) dlg.findViewById(R.id.PenSizeBar)).setProgress(11);
        click(dlg, R.id.radio_red);
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_SAVE);
        String file = view.getTargetFile();
        restart();
        assertTrue(new File(view.getSavePath(), "drawnotek.cache").exists());
        assertEquals(Color.RED, activity.pref.getPenColor());
        assertEquals(12, activity.pref.getPenSize());
        assertEquals(file, view.getTargetFile());
        assertFalse(activity.pref.isFirst());
        assertEquals(Color.RED, px(120, 100));
    }

    @Test
    public void job16_menuStateFollowsFileSnapshotAndAnimation() {
        // With no file, delete and undo are disabled and save is titled as a new save. After a
        // save, both are enabled and the title changes. While the clear animation runs, About
        // shows no new dialog.
        Menu menu = menu();
        assertFalse(menu.findItem(DrawNoteMenu.MENU_DELETE_FILE).isEnabled());
        assertFalse(menu.findItem(DrawNoteMenu.MENU_UNDO).isEnabled());
        assertEquals(text(R.string.menu_save_new), menu.findItem(DrawNoteMenu.MENU_SAVE).getTitle().toString());
        stroke(40, 100, 200, 100, 2);
        menu(DrawNoteMenu.MENU_SAVE);
        menu = menu();
        assertTrue(menu.findItem(DrawNoteMenu.MENU_DELETE_FILE).isEnabled());
        assertTrue(menu.findItem(DrawNoteMenu.MENU_UNDO).isEnabled());
        assertEquals(text(R.string.menu_save), menu.findItem(DrawNoteMenu.MENU_SAVE).getTitle().toString());
        menu(DrawNoteMenu.MENU_CLEAR_SCREEN);
        AlertDialog before = dialog();
        menu(DrawNoteMenu.MENU_ABOUT);
        assertSame(before, dialog());
    }

    @Test
    public void job17_lowMemoryWarnsInTheLoopAndClosesOnResume() throws Exception {
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_UP, 100, 100);
        lowMemory(true);
        idleFor(2000);
        assertEquals(text(R.string.low_memory_warn), ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        assertEquals("ERROR", shadowOf(dialog()).getTitle().toString());
        assertEquals(text(R.string.low_memory_msg), message());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        File cache = new File(view.getSavePath(), "drawnotek.cache");
        byte[] kept = Files.readAllBytes(cache.toPath());
        Map<String, ?> conf = activity.getSharedPreferences(DrawNotePref.PREFS_NAME, 0).getAll();
        create();
        lowMemory(true);
        controller.start().postCreate(null).resume().pause().stop().destroy();
        assertEquals(text(R.string.low_memory_msg), message());
        assertTrue(activity.isFinishing());
        assertArrayEquals(kept, Files.readAllBytes(cache.toPath()));
        assertEquals(conf, activity.getSharedPreferences(DrawNotePref.PREFS_NAME, 0).getAll());
    }

    @Test
    public void fileNamesKeepOnlyAllowedCharacters() {
        // Letters, including non-Latin ones, digits and - _ . @ ( ) are kept while all other
        // characters are dropped, and a name that ends up empty becomes the app name.
        assertEquals("abc-_.@()9", DrawNoteMenu.normalizeName("a b/c:-_.@()*9?"));
        assertEquals("メモ1", DrawNoteMenu.normalizeName("メモ 1"));
        assertEquals(text(R.string.app_name), DrawNoteMenu.normalizeName("/ *"));
    }

    @Test
    public void undoKeepsFiveSnapshots() {
        for (int i = 0; i < 7; i++) {
            stroke(20 + 40 * i, 50, 20 + 40 * i, 250, 11);
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(view.canUndo());
            menu(DrawNoteMenu.MENU_UNDO);
        }
        assertFalse(view.canUndo());
        assertEquals(BLUE, px(60, 150));
        assertEquals(Color.WHITE, px(100, 150));
    }
}
