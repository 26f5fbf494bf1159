/*
 * Keeps the drawing settings (pen color, pen width, shake level, first-run flag and target file
 * name) in memory and mirrors them to the private "DrawNoteK" preferences store. getInstance hands
 * out one shared object, rebinding it to whichever activity asked, and that activity is used for
 * logging and for reading the shake level at save time. loadConf fills the fields from storage;
 * setters write single keys through at once, while saveConf writes all of them together.
 */
package com.zalraren.drawnotek;

import android.content.Context;
import android.content.SharedPreferences;

// class to save and load for preferences
public class DrawNotePref {
	// Pen modes
	static final int PEN_MODE_PEN = 0;
	static final int PEN_MODE_STAMP = 1;
	static final int PEN_MODE_STAMP_MOVING = 2;

	// Properties
	public static final String PREFS_NAME = "DrawNoteK";

	private static DrawNotePref instance = null;
	public static int DefaultPenWidth = 8;
	public static int BackgroundColor = 0xffffffff;
	public static int PenSignIconSize = 60;
	
	private int pen_color = 0xff000000;
	private int pen_size = DefaultPenWidth;

	// Current pen mode (PEN_MODE_*)
	public int penMode = PEN_MODE_PEN;
	
	// Stamp mode
	public int stampNo = 0;
	
	private SharedPreferences pref; 
	private String cur_filename = null; 
	private DrawNoteK main_activity = null;

	private int shakeLevel = 2;
	public boolean is_first = true;
	
	/**
	 * Returns the same instance, now pointing at the calling activity.
	 */
	public static DrawNotePref getInstance(DrawNoteK main_activity) {
		// Only the first call builds the object, so the preferences handle stays the one taken
		// from the first activity; later calls only swap the activity used for logging and saving.
		if (DrawNotePref.instance == null) {
			DrawNotePref.instance = new DrawNotePref(main_activity);
		}
		DrawNotePref.instance.main_activity = main_activity;
		return DrawNotePref.instance;
	}

	public DrawNotePref(DrawNoteK main_activity) {
		this.main_activity = main_activity;
		pref = main_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	public String getCurFilename() {
		// Reads storage on every call, replacing the cached name, and yields an empty string when
		// no name was stored.
		cur_filename = pref.getString("targetFile", "");
		return cur_filename;
	}
	public void setCurFilename(String new_name) {
		cur_filename = new_name;
		pref.edit().putString("targetFile", cur_filename).commit();
	}
	public void loadConf() {
		// Until this runs, the getters return field defaults; the fallback for a missing stored
		// color here is blue, while the field starts as black.
		try {
			// Load
			pen_color = pref.getInt("PenColor", 0xff0000ff);
			pen_size  = pref.getInt("PenWidth", DefaultPenWidth);
			main_activity.log("LOAD Pen Color : " + pen_color);
			main_activity.log("LOAD Pen Size  : " + pen_size);
			shakeLevel = pref.getInt("shakeLevel", 2);
			is_first = pref.getBoolean("IsFirst", true);
		} catch (Exception e) {
			main_activity.log(e.getMessage());
		}
	}
	public void saveConf() {
		// save
		shakeLevel = main_activity.shakeDeterminator.shakeLevel;
		pref.edit().
			putInt("PenColor", this.getPenColor()).
			putInt("PenWidth", this.getPenSize()).
			putInt("shakeLevel", shakeLevel).
			putString("targetFile", cur_filename).
			putBoolean("IsFirst", is_first).
			commit();
		main_activity.log("Save Pen Color : " + this.getPenColor());
		main_activity.log("Save Pen Size  : " + this.getPenSize());
	}
	
	public boolean isFirst() {
		return this.is_first;
	}
	public void setFirst(boolean b) {
		this.is_first = b;
		pref.edit().putBoolean("IsFirst", this.is_first).commit();
	}
	
	public int getShakeLevel() {
		return this.shakeLevel;
	}
	/**
	 * Each setter commits before returning, so the change is written even if saveConf is never
	 * called.
	 */
	public void setPenColor(int c) {
		pen_color = c;
		pref.edit().putInt("PenColor", c).commit();
	}
	public int getPenColor() {
		return pen_color;
	}
	public void setPenSize(int w) {
		pen_size = w;
		pref.edit().putInt("PenWidth", w).commit();
	}
	public int getPenSize() {
		return pen_size;
	}
}
