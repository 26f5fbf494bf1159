/*
 * A custom Android View that keeps a drawing in an off-screen bitmap, paints pen strokes or stamps
 * onto it from touch events, holds a bounded stack of undo snapshots, and loads and saves that
 * bitmap as image files. onSizeChanged creates the bitmap and its canvas and then reloads the
 * cache file, so the touch, undo, clear and load methods all rely on bmpCanvas being set by then.
 * onDraw copies the bitmap to the screen and adds the pen or stamp sign and the pen fade on top. A
 * self-rescheduling Handler loop advances the character, clear and pen animations on each tick.
 * Pen mode, colours and the current file name live in parent.pref, which the whole class shares.
 */
package com.zalraren.drawnotek;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

public class DrawNoteView extends View  {
	/**
	 * Static, so every instance shares it; each view passes it to its LongTouchHandler when the
	 * view is built.
	 */
	static public int LongTouchInterval = 80;
	public DrawNoteK parent;
	/**
	 * Picks PNG or JPEG compression in saveToFile, and also sets the extension in getTimeName and
	 * the MIME type sent to the media store.
	 */
	public String saveFormat = "png";
	// bmp - drawing area
	Bitmap bmp = null;
	/**
	 * Every change to the drawing goes through this canvas, which onSizeChanged points at bmp.
	 */
	Canvas bmpCanvas;
	// bmp manage
	static public int MAX_UNDO = 5;
	/**
	 * Oldest snapshot first. Each entry is a full copy of bmp, and any entry that is dropped is
	 * recycled first.
	 */
	Vector<Bitmap> undo_ary = new Vector<Bitmap>();
	// point management for draw
	public Point oldPos = new Point(-1, -1);
	public Point touchPos = new Point(-1, -1);
	public Point waitPos = new Point(-1, -1);
	public Menu menu = null;
	/**
	 * Receives this view and the shared interval at construction.
	 */
	LongTouchHandler longTouchHandler = new LongTouchHandler(this, LongTouchInterval, 3);
	
	// for Animation
	private Bitmap bmpAnim = null;
	/**
	 * Stroke paint, rebuilt on each pen-mode ACTION_DOWN. While it is null, touch events draw no
	 * line.
	 */
	private Paint paint;
	
	// Stamp
	private Bitmap bmpStamp = null;
	
	// Pen Animation
	private PenAnime penAnime = null;
	private ClearAnime clearAnime = null;
	
	// clear bitmap
	private Bitmap bmpClear = null;
	
	// ---------------------------------------------------------
	// sleep management and anim_handle
	// ---------------------------------------------------------
	private Handler anim_handler = new Handler(){
		// One tick of the animation loop. It ends by posting itself again after anim.interval, so
		// a single message keeps the chain alive.
		public void handleMessage(Message msg){
			// Returning here skips the re-post at the end, so the loop stops until onResume sends
			// a new message.
			if (parent.isPaused) return;
			
			// anime
			if (anim.flag_move) {
				// When the move sequence ends, a random animation is loaded, unless memory is low,
				// in which case only a warning is shown.
				if (!anim.moveNext()) {
					anim.flag_move = false;
					anim.index = 0;
					// choice animation
					long heap = Debug.getNativeHeapFreeSize();
					log("HeapFreeSize=" + heap);
					if (HealthChecker.isLowMemory()) {
						Toast.makeText(
							parent, 	
							R.string.low_memory_warn, 
							Toast.LENGTH_SHORT
						).show();
					} else {
						int nid = anim.getRandomAnime();
						bmpAnim = anim.loadImage(nid);
						log("anim.type=" + nid);
						anim.sleep_interval = 0;
						// flag
						anim.flag_move = false;
					}
				}
				invalidate();
			} else {
				// sleep interval ++
				anim.sleep_interval++;
				// After more than 30 idle ticks, so on the 31st in a row, the sleep image replaces
				// the current one and the count starts again.
				if (anim.sleep_interval > 30) {
					log("anim.SLEEP");
					if (bmpAnim!=null) bmpAnim.recycle();
					bmpAnim = anim.loadImage(AnimeK.TYPE_NORMAL); // sleep animation
					anim.sleep_interval = 0;
				}
			}
			
			// clear anime
			if (clearAnime.flag_move) {
				// The canvas is filled with the background only when the clear animation finishes;
				// until then onDrawAction fades the old drawing out.
				if (!clearAnime.moveNext()) {
					clearAnime.flag_move = false;
					bmpClear.recycle();
					// clear bmp
					executeClearCanvas();
				}
				invalidate();
			}
			// pen anime
			if (penAnime.index >= 0) {
				penAnime.next();
				invalidate();
			}
			
			// next-step
			anim_handler.sendEmptyMessageDelayed(0, anim.interval);
		}
	};
	// ---------------------------------------------------------
	public AnimeK anim;
	// undo counter
	private int move_dot = 0;
	/**
	 * Counts ACTION_MOVE events since the last snapshot; onTouchEvent uses it to decide when to
	 * take a new one.
	 */
	private int undo_point = 0;
	
	// position of the last touch down
	private Point downPos = null; 
	
	/**
	 * bmp does not exist yet; it is created in onSizeChanged. The first loop message reads
	 * parent.isPaused, so parent must be assigned before the looper delivers it.
	 */
	public DrawNoteView(Context context) {
		super(context);
		this.setFocusable(true);
		// create Anime
		log("load png file");
		anim = new AnimeK(context.getResources());
		// clearAnime;
		clearAnime = new ClearAnime(context.getResources());
		// create bmpAnime
		// TYPE_NORMAL: sleep ( animation )
		bmpAnim = anim.loadImage(AnimeK.TYPE_NORMAL);
		// pen animaton
		penAnime = new PenAnime(context.getResources());
		// start anime loop
		this.onResume();
	}
	
	/**
	 * Posts a message that starts a new tick chain, which restarts the loop after handleMessage
	 * stopped it while paused.
	 */
	public void onResume() {
		anim_handler.sendEmptyMessage(0);
	}
	
	/**
	 * Only the clear animation counts; onTouchEvent ignores every touch while it runs.
	 */
	public boolean isPlayingAnime() {
		return clearAnime.flag_move;
	}
	
	// -----------------------------------------------------------
	// Undo Management
	// -----------------------------------------------------------
	private void undo_add() {
		// The stack is full, so the oldest snapshot is dropped. With MAX_UNDO 5 and 5 stored,
		// index 0 is recycled and the add below brings the count back to 5.
		if (MAX_UNDO <= undo_ary.size()) {
			undo_ary.get(0).recycle();
			undo_ary.removeElementAt(0);
		}
		try {
			// Copies the whole bitmap. An OutOfMemoryError is caught, so drawing goes on without a
			// snapshot, and undo_point is reset only when the copy succeeds.
			undo_ary.add(Bitmap.createBitmap(bmp));
			undo_point = 0;
			log("create undo:" + undo_ary.size());
		} catch (OutOfMemoryError e) {
			log("[OutOfMemoty] could not create bmp : " + e.getMessage());
		} catch (Exception e) {
			log("undo_add failed : " + e.getMessage());
		}
	}
	
	public boolean canUndo() {
		return (undo_ary.size() > 0); 
	}
	
	public void undo() {
		undo_exec();
	}
	
	/**
	 * Pops the newest snapshot, paints it over bmp at the origin so it replaces every pixel, then
	 * recycles it.
	 */
	private void undo_exec() {
		if (undo_ary.size() == 0) return;
		Bitmap last = undo_ary.lastElement();
		undo_ary.removeElementAt(undo_ary.size() - 1);
		bmpCanvas.drawBitmap(last, 0, 0, null);
		last.recycle();
		// draw
		invalidate();
	}
	
	public void undo_clear() {
		for (int i = 0; i < undo_ary.size(); i++) {
			undo_ary.get(i).recycle();
		}
		undo_ary.clear();
	}
	
	/**
	 * Removes from the front, so only the newest snapshot is kept.
	 */
	public void undo_onlyone() {
		// leave one undo_image
		while (undo_ary.size() > 1) {
			undo_ary.get(0).recycle();
			undo_ary.remove(0);
		}
	}
	
	/**
	 * The snapshot comes first so that a clear can be undone. The target file name is reset, then
	 * the canvas is cleared either at the end of the animation or at once when memory is low.
	 */
	public void clearDrawList() {
		undo_add();
		setTargetFile("");
		
		// start anime
		log("clearDrawList.load anime 0 start");
		if (! HealthChecker.isLowMemory()) {
			log("HeapFreeSize=" + Debug.getNativeHeapFreeSize());
			bmpClear = anim.loadImage(AnimeK.TYPE_CLEAR); 
			// animStart
			clearAnime.index = 0;
			clearAnime.flag_move = true;
			log("clearDrawList.load anime 0 end");
		} else {
			// no memory
			log("low memory.HeapFreeSize=" + Debug.getNativeHeapFreeSize());
			executeClearCanvas();
		}
		invalidate();
		// vibrate
		parent.vibrate(100);
	}
	
	private void executeClearCanvas() {
		// Fills with the background colour, which wipes the whole drawing; the undo snapshots are
		// untouched.
		bmpCanvas.drawColor(DrawNotePref.BackgroundColor);
	}
	
	public void setTargetFile(String filename) {
		// Besides storing the name in pref, toggles the delete-file menu item when a menu has been
		// set.
		parent.pref.setCurFilename(filename);
		if (menu!=null) {
			MenuItem item = menu.getItem(DrawNoteMenu.MENU_DELETE_FILE);
			item.setEnabled( (filename!="") );
		}
		log("setTargetFile=" + filename);
	}
	
	public String getTargetFile() {
		return parent.pref.getCurFilename();
	}
	
	// -----------------------------------------------------------
	// View initialize (onSizeChanged)
	// -----------------------------------------------------------

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Runs on every size change, but bmp is only created the first time, so later sizes reuse
		// the first bitmap. The sign size is an eighth of the width, e.g. 720 gives 90.
		log("view.onSizeChanged");
		super.onSizeChanged(w, h, oldw, oldh);
		// サイズの確定
		DrawNotePref.PenSignIconSize = w / 8;
		// バッファの生成と描画準備
		if (bmp == null) {
			try {
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			} catch (Exception e) {
				log("bmp failed to create : " + e.getMessage());
			}
		}
		bmpCanvas = new Canvas(bmp);
		// Filling erases the current drawing; the cache load right after restores whatever was
		// last saved there.
		bmpCanvas.drawColor(DrawNotePref.BackgroundColor);
		// キャッシュ読み込み
		loadFromCacheFile();
	}
	// -----------------------------------------------------------
	// View paint (onDraw)
	// -----------------------------------------------------------
	
	protected void onDrawAction(Canvas canvas) {
		// 背景を塗りつぶす
		canvas.drawColor(DrawNotePref.BackgroundColor);
		// レイヤーの値を設定
		Paint paint = new Paint();
		// Fade ratio from the clear animation. With count 10 and index 5: av = 128 and rv = 256 -
		// 166.4 = 89.6, so alpha 89. Once index/count passes about 0.77, rv drops to 0 or below
		// and the bitmap is no longer drawn.
		double av = 256f * ((float)clearAnime.index / clearAnime.count); 
		double rv = 256 - av * 1.3;
		paint.setAlpha( (int)rv );
		// bmpを元画像に描画する
		if (rv > 0) canvas.drawBitmap(bmp, 0, 0, paint);	
	}
	
	/**
	 * Layers from bottom to top: the drawing, the pen or stamp sign, then the pen fade. During a
	 * clear animation only the fading drawing is painted.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// bmpを元画像に描画する
		if (bmp != null) {
			if (clearAnime.flag_move) {
				onDrawAction(canvas);
				return;
			}
			// 1) 最初に描画する
			canvas.drawBitmap(bmp, 0, 0, null);
			
			// 2) ペンかスタンプ(ハンコ)の目印の描画
			if (! clearAnime.flag_move) {
				drawCanvasPenSign(canvas);
			}
			
			// 3) pen animation
			if (penAnime.index >= 0) {
				Paint paint = new Paint();
				paint.setAlpha(penAnime.alpha);
				canvas.drawBitmap(penAnime.bmp, penAnime.getAnimeRect(), penAnime.getTargetRect(), paint);
			}
		}
	}

	/**
	 * Scales the stamp so its width equals PenSignIconSize, keeping the aspect ratio, and places
	 * it at the bottom-right. With size 90 and a 180x120 stamp, ratio 0.5 gives 90x60. It blinks
	 * with the parity of anim.index and returns false when no stamp is loaded.
	 */
	public boolean drawCanvasStampSign(Canvas canvas) {
		boolean result = false;
		if (bmpStamp != null) {
			Paint pen = new Paint();
			pen.setAntiAlias(true);
			Rect rsrc = new Rect(0,0, bmpStamp.getWidth(), bmpStamp.getHeight());
			double ratio = (double)DrawNotePref.PenSignIconSize / bmpStamp.getWidth();
			int sw = (int)(Math.floor(bmpStamp.getWidth() * ratio)); 
			int sh = (int)(Math.floor(bmpStamp.getHeight() * ratio));
			Rect rdst = new Rect(bmpCanvas.getWidth() - sw, 
									bmpCanvas.getHeight() - sh, 
									bmpCanvas.getWidth(), bmpCanvas.getHeight());
			if (anim.index % 2 == 0) pen.setAlpha(255);
			else pen.setAlpha(100);
			canvas.drawBitmap(bmpStamp, rsrc, rdst, pen);
			parent.log("sw="+sw);
			parent.log("sh="+sh);
			result = true;
		}
		return result;
	}
	
	public void drawCanvasPenSign(Canvas canvas) {
		// In any non-pen mode the stamp sign is tried first, and the pen circle is the fallback
		// when no stamp is loaded.
		if (parent.pref.penMode != DrawNotePref.PEN_MODE_PEN) {
			if (drawCanvasStampSign(canvas)) return;
		}
		// Pen Mode
		Paint pen = new Paint();
		pen.setAntiAlias(true);
		pen.setStyle(Paint.Style.FILL);
		pen.setColor(parent.pref.getPenColor());
		pen.setAlpha(255);
		// Centred on the bottom-right corner with radius PenSignIconSize, so only a quarter circle
		// shows, roughly over the square that ACTION_DOWN checks.
		canvas.drawCircle(bmp.getWidth(), bmp.getHeight(), DrawNotePref.PenSignIconSize, pen);
		pen.setAlpha(80);
		pen.setStyle(Paint.Style.STROKE);
		pen.setColor(Color.GRAY);
		pen.setStrokeWidth(1f);
		canvas.drawCircle(bmp.getWidth(), bmp.getHeight(), DrawNotePref.PenSignIconSize, pen);
	}
	
	// -----------------------------------------------------------
	// Touch Event
	// -----------------------------------------------------------
	static public int calcDistance(Point p1, Point p2) {
		// Manhattan distance: (0,0) and (3,4) give 7.
		return Math.abs(p1.x - p2.x) + Math.abs(p1.y - p2.y);
	}
	
	/**
	 * Order of checks: clear animation, the tap on the sign corner, the pen dialog, stamp mode,
	 * and only then pen drawing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// show animetion?
		if (isPlayingAnime()) return true;
		// start touch
		Point cur = new Point((int)event.getX(), (int)event.getY());
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// The hit area is a square of side PenSignIconSize at the bitmap's bottom-right. A tap
			// there resets the stroke state so the next touch starts a fresh line.
			int br1_x = (bmp.getWidth() - DrawNotePref.PenSignIconSize);
			int br2_x = (bmp.getWidth());
			int br1_y = (bmp.getHeight() - DrawNotePref.PenSignIconSize);
			int br2_y = (bmp.getHeight());
			if (br1_x <= cur.x && cur.x <= br2_x && 
				br1_y <= cur.y && cur.y <= br2_y) {
				paint = null;
				oldPos = new Point(-1, -1);
				move_dot = 0;
				// open menu
				DrawNoteMenu.changePenSize();
				return true;
			}	
		}
		// no touch handling?
		if (parent.penChange_dlg != null && parent.penChange_dlg.isShowing()) return true;
		// Draw Point ( canvas )
		if (parent.pref.penMode != DrawNotePref.PEN_MODE_PEN) {
			// Every non-pen mode, including stamp moving, goes to stamp handling and never draws
			// lines.
			checkPenMode(event);
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			undo_point++;
		} else
		if (action == MotionEvent.ACTION_DOWN) {
			// Built anew for each stroke, so it picks up the current colour and size from pref.
			paint = new Paint();
			paint.setColor(parent.pref.getPenColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStrokeWidth(parent.pref.getPenSize());
			
			touchPos = new Point(cur);
			longTouchHandler.setEnabled(true);
			
			// undo mechanism
			if ( (undo_point == 0) || (undo_point > 10) || (undo_ary.size() == 0) ) {
				// A snapshot is taken on the first stroke, when the stack is empty, or after more
				// than 10 moves since the last one. With 4 moves per stroke, undo_point goes
				// 1→5→9→13, so the fourth stroke's down takes the next snapshot and one undo
				// reverts three strokes.
				undo_add();
				undo_point = 1;
			}
			// Wakes the character animation and resets its idle count.
			anim.flag_move = true;
			anim.sleep_interval = 0;
			
			downPos = new Point(cur);
		} else
		if (action == MotionEvent.ACTION_UP) {
			// a simple tap still leaves a short stroke
			if (calcDistance(downPos, cur) < 4) {
				// A plain tap still leaves a mark: down (100,100) and up (101,101) give distance
				// 2, so the end point moves to (105,105).
				cur.x += 4;
				cur.y += 4;
			}
			penAnime.fade(cur);
		}
		// On the first event of a stroke the line runs from the point to itself, which draws a
		// dot.
		if (oldPos.x < 0) oldPos = cur;
		if (paint != null) {
			bmpCanvas.drawLine(oldPos.x, oldPos.y, cur.x, cur.y, paint);
			move_dot += calcDistance(oldPos, cur);
			oldPos = cur;
			// The stroke ends, so the next ACTION_DOWN starts from a fresh point.
			if (action == MotionEvent.ACTION_UP || 
				action == MotionEvent.ACTION_OUTSIDE) {
				oldPos = new Point(-1, -1);
				move_dot = 0;
			}
			invalidate();
		}
		return true;
	}
	Point stampCur = null;
	/**
	 * Down and move only mark the stamp as moving and redraw. Up takes a snapshot and stamps. Any
	 * other action returns to plain stamp mode.
	 */
	public void checkPenMode(MotionEvent event) {
		stampCur = new Point((int)event.getX(), (int)event.getY());
		DrawNotePref pref = parent.pref;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			pref.penMode = DrawNotePref.PEN_MODE_STAMP_MOVING;
			invalidate();
		} else 
		if (action == MotionEvent.ACTION_MOVE) {
			pref.penMode = DrawNotePref.PEN_MODE_STAMP_MOVING;
			invalidate();
		} else 
		if (action == MotionEvent.ACTION_UP) {
			// The snapshot is taken even when no stamp bitmap is loaded.
			undo_add();
			// The stamp's bottom-right corner lands on the finger: a 64x64 stamp at (200,300) is
			// drawn from (136,236).
			if (bmpStamp != null) {
				pref.penMode = DrawNotePref.PEN_MODE_STAMP;
				// draw stamp
				bmpCanvas.drawBitmap(
					bmpStamp, 
					stampCur.x -  bmpStamp.getWidth(), 
					stampCur.y -  bmpStamp.getHeight(), 
					null
				);
				invalidate();
			}
		} else {
			pref.penMode = DrawNotePref.PEN_MODE_STAMP;
		}
	}
	
	/**
	 * Resource id of the loaded stamp; -1 forces a load on the first call.
	 */
	int stamp_cur_no = -1;
	
	/**
	 * Decodes only when pref.stampNo has changed. On failure stamp_cur_no keeps its old value, so
	 * the next call tries again.
	 */
	public void loadStampBitmap() {
		// load current stamp
		DrawNotePref pref = parent.pref; 
		// exists current images
		if (stamp_cur_no != pref.stampNo) {
			try {			
				bmpStamp = BitmapFactory.decodeResource(
					getResources(), 
					pref.stampNo
				);
				stamp_cur_no = pref.stampNo;
			} catch (Exception e) {
				log("stamp load erro stampNo=" + pref.stampNo);
				bmpStamp = null;
			}
		}
		invalidate();
	}
	
	// -----------------------------------------------------------
	// File Management
	// -----------------------------------------------------------
	
	public File getSavePath() {
		// Starts from internal storage. With external storage mounted it tries
		// <external>/data/<appkey>; if that is missing or read-only, it uses the first
		// app-specific external directory on KitKat and later, or falls back to internal storage
		// on older versions when not writable. Any exception keeps the last path assigned.
		Context ctx = parent.getApplicationContext();
		File path = ctx.getFilesDir();
		if (hasSDCard()) {            
            try {
				String appkey = parent.getAppKey();
				File sdpath = Environment.getExternalStorageDirectory();
				path = new File(sdpath.getAbsolutePath() + "/data/" + appkey);
				if (! path.exists() || ! path.canWrite()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// for KITKAT
						File[] pubdirs = ctx.getExternalFilesDirs(null);
						if (pubdirs.length == 0) {
							path = ctx.getFilesDir();
						} else {
							path = pubdirs[0];
						}
					} else {
						// for Android 2.x
						String expath = Environment.getExternalStorageDirectory()
							+ "/data/" 
							+ appkey;
						path = new File(expath);
						if (!path.canWrite()) {
							path = ctx.getFilesDir();
						}
                    }
					if (! path.exists()) {
						path.mkdirs();
					}
				}
			} catch(Exception e) {
				Log.w("DrawNoteK", e.getMessage());
			}
		}
		return path;
	}
	
	public String getCacheFilename() {
		File f = getSavePath();
		// The cache is written in saveFormat even though its extension is .cache.
		String cname = parent.getAppKey() + ".cache";
		return f.getAbsolutePath() + "/" + cname;
	}
	public String getSaveFilename(boolean saveName) {
		// Returns the current name, or builds a timestamped name in the save directory; with
		// saveName true, that name also becomes the current file.
		String filename = parent.pref.getCurFilename();
		if (filename==null || filename.equals("")) {
			File path = getSavePath();
			filename = path.getAbsolutePath() + "/" + getTimeName();
			if (saveName) {
				parent.pref.setCurFilename(filename);
			}
		}
		return filename;
	}
	
	public String getTimeName() {
		// make time name
		Date date = new Date();
		// Date's year counts from 1900 and its month from 0, hence the offsets. The result is "D"
		// plus year-month-day_hour-minute-second plus "." and saveFormat, in local time.
		return "D" + 
			String.format("%4d-%02d-%02d_%02d-%02d-%02d." + saveFormat,
				date.getYear() + 1900, date.getMonth() + 1, date.getDate(), 
				date.getHours(), date.getMinutes(), date.getSeconds()
			);
	}
	
	// load stream
	public boolean loadFromStream(Context ctx, Uri uri, boolean useFilename) {
		// Decodes twice: first bounds only, then with a sample size. A 4000x3000 image on a
		// 1080x1920 view gives 4000/1080 = 3 and 3000/1920 = 1, so the scale is 3. A smaller image
		// gives 0, which is clamped to 1.
		try {
			// Cleared before opening, so on any later failure the canvas stays blank and false is
			// returned.
			bmpCanvas.drawColor(DrawNotePref.BackgroundColor);
			
			InputStream input = ctx.getContentResolver().openInputStream(uri);
			
			// calc zoom scale
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, opt);
			
			int scaleW = opt.outWidth / bmp.getWidth();
			int scaleH = opt.outHeight / bmp.getHeight();
			int scale = Math.max(scaleW, scaleH);
			scale = Math.max(scale, 1); 
			// The bounds pass used up the stream, so it is closed and opened again.
			input.close();
			
			// scaling image
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = scale;
			input = ctx.getContentResolver().openInputStream(uri);
			Bitmap tmp = BitmapFactory.decodeStream(
					input, 
					null, opt
			);
			input.close();
			// Centred: a 1333-pixel-wide image on a 1080 bitmap starts at x = -126, so both sides
			// are cropped equally.
			bmpCanvas.drawBitmap(
				tmp, 
				(bmp.getWidth() - tmp.getWidth()) / 2,
				(bmp.getHeight() - tmp.getHeight()) / 2, 
				null
			);

			invalidate();
			
			if (useFilename) {
				setTargetFile(uri.getPath());
			}
			
			return true;
		} catch (Exception e) {
			log(e.getMessage());
			return false;
		}
	}
	
	// load
	public boolean loadFromFile(String filename, boolean isSetTargetFile) {
		// Same two-pass scaling as loadFromStream, but drawn at the top-left. A missing file
		// returns false with the canvas already cleared.
		boolean result = false;
		try {
			bmpCanvas.drawColor(DrawNotePref.BackgroundColor);
			File f = new File(filename);
			if (f.exists()) {
				// calc zoom scale
				final BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filename, opt);
				int scaleW = opt.outWidth / bmp.getWidth();
				int scaleH = opt.outHeight / bmp.getHeight();
				int scale = Math.max(scaleW, scaleH);
				scale = Math.max(scale, 1); 
				
				// decode
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = scale;
				Bitmap tmp = BitmapFactory.decodeFile(filename, opt);
				bmpCanvas.drawBitmap(tmp, 0, 0, null);
				invalidate();
				if (isSetTargetFile) {
					setTargetFile(filename);
				}
				result = true;
			}
		} catch (Exception e) {
			log("[LOAD ERROR]loadFromFile:" + filename);
		}
		return result;
	}
	
	public void loadFromCacheFile() {
		loadFromFile(getCacheFilename(), false);
	}
	
	/**
	 * The true flag skips setting the target file and registering with the media store.
	 */
	public void saveToCacheFile() {
		saveToFile(getCacheFilename(), true);
	}
	
	public boolean saveToFile() {
		// getSaveFilename(true) stores the name before writing, so a failed save clears it again.
		boolean saved = saveToFile(getSaveFilename(true), false);
		if (! saved) {
			// cancel setTargetFile
			parent.pref.setCurFilename(null);
		}
		return saved;
	}
	
	public boolean fileExists(String filename) {
		// add full path if no exists
		File path = getSavePath();
		String path_s = path.getAbsolutePath() + "/";
		String fullName;
		// The save directory is prefixed only when its path appears nowhere in the name.
		if (0 <= filename.indexOf(path_s)) {
			fullName = filename;
		} else {
			fullName = path_s + filename;
		}
		// check
		File f2 = new File(fullName);
		return f2.exists();
	}
	
	/**
	 * With no current file, or one that no longer exists, the drawing is saved under the new name.
	 * Otherwise the file is renamed and its media store row is updated or inserted. The new name
	 * is stored only on success.
	 */
	public boolean renameFile(String newName) {
		// full path
		File path = getSavePath();
		String path_s = path.getAbsolutePath() + "/";
		if (newName.indexOf(path_s) < 0) {
			newName = path_s + newName;
		}
		String oldName = parent.pref.getCurFilename();
		boolean result;
		// When there is no existing file yet, the drawing is saved under the new name instead.
		if (oldName == null) {
			result = saveToFile(newName, false);
		} else {
			File f = new File(oldName);
			if (! f.exists()) {
				result = saveToFile(newName, false);
			} else {
				result = f.renameTo(new File(newName));
				try {
					ContentResolver cr = parent.getContentResolver();
					Uri uri = findFromProvider(f.getAbsolutePath());
					// Describes the new file if the rename worked, else the old one.
					ContentValues values = getContentValues(result ? new File(newName) : f);
					if (uri != null) {
						cr.update(uri, values, null, null);
					} else {
						cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
				} catch (Exception e) {
					log(e.getMessage());
				}
			}		
		}
		if (result) {
			parent.pref.setCurFilename(newName);
		}
		return result;
	}
	
	private ContentValues getContentValues(File f) {
		// DISPLAY_NAME is a fresh time name, not the file's own name. SIZE is read from disk,
		// which is 0 for a missing file.
		ContentValues values = new ContentValues(7);
		values.put(Images.Media.TITLE, "Drawing");
		values.put(Images.Media.DISPLAY_NAME, getTimeName());
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Images.Media.MIME_TYPE, "image/" + saveFormat);
		values.put(Images.ImageColumns.ORIENTATION, 0);
		values.put(Images.Media.DATA, f.getPath());            	
		values.put(Images.Media.SIZE, f.length());
		return values;
	}
	
	private Uri findFromProvider(String fname) {
		Uri uri = null;
		try {
			ContentResolver cr = parent.getContentResolver();
			// Matches rows whose DATA column equals the path and builds a content URI from the
			// first row's _ID. Returns null on no match or any exception.
			Cursor cursor = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=?",
				new String[]{fname},
				null
			);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				int idx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), 
									cursor.getLong(idx)).build();
			}
			cursor.close();
		} catch (Exception e) {
			log(e.getMessage());
		}
		return uri;
	}
	
	/**
	 * Checks that the directory exists and is writable before writing. PNG is written at 100,
	 * anything else as JPEG at 80. Outer exceptions are swallowed and give false.
	 */
	public boolean saveToFile(String filename, boolean isCacheFile) {
		boolean result = false;
		try {
			File f = new File(filename);
			File dir = f.getParentFile(); 
			if (!dir.exists() && !dir.mkdirs()) {
				log("could not mkdirs");
			} else
			if (!dir.canWrite()) {
				log("could not write directory");
			} else {
				FileOutputStream out = new FileOutputStream(filename);
				if (saveFormat == "png") {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				} else {
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				}
				out.flush();
				out.close();
				if (! isCacheFile) {
					// registerPhoto
					try {
						setTargetFile(filename);
						// Kept so that registerPhoto(null) can register this file later.
						this.curFileForRegister = f;
						int permissionCheck = ContextCompat.checkSelfPermission(parent,
		                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
		                // Without the storage permission, a dialog's OK button asks for it;
		                // registration is then left for a later registerPhoto call. The save still
		                // returns true.
		                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		                	showDialog("Memo", parent.getTextRes(R.string.camerarool_msg), new Runnable(){
								@Override
								public void run() {
									ActivityCompat.requestPermissions(parent,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											DrawNoteK.PERM_REQ_CODE);										
								}
		                	});
		                } else {
		                	registerPhoto(f);
		                }
					} catch (Exception e) {
						log(e.getMessage());
					}
				}
				result = true;
			}
		} catch (Exception e) {
			
		}
        return result;
	}
	
	public void showDialog(String title, String msg, final Runnable callback) {
        new AlertDialog.Builder(parent)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// A null callback just closes the dialog.
                    	if (callback != null) callback.run();
                    }
                })
                .show();
    }
	
	private File curFileForRegister = null;
	
	public void registerPhoto(File f) {
		// A null argument falls back to the file kept by the last non-cache save.
		if (f==null) f = curFileForRegister;		
		// reflection to media store
    	ContentResolver cr = parent.getContentResolver(); 
    	// Add Gallery
		ContentValues values = getContentValues(f);
		Uri uri = findFromProvider(f.getAbsolutePath());
		// Inserts a media store row when none matches the path, otherwise updates the existing
		// one.
		if (uri == null) {
			cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			cr.update(uri, values, null, null);
		}
	}
	
	public void deleteFile() {
		String targetFile = getTargetFile();
		// Whether or not the file existed, the drawing is cleared afterwards, which also takes a
		// snapshot and resets the target file.
		if (targetFile != "") {
			File f = new File(targetFile);
			if (f.exists()) {
				f.delete();
				Toast.makeText(this.getContext(), R.string.deleted, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this.getContext(), R.string.err_deleted, Toast.LENGTH_LONG).show();
			}
			clearDrawList();
		}
	}
	
	public boolean hasSDCard() {
		// True only when external storage is mounted read-write.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public String getSDCardPath() {
		File path = Environment.getExternalStorageDirectory();
		return path.getAbsolutePath();
	}
	
	public void log(String msg) {
		Log.d("DrawNoteK", msg);
	}

}
