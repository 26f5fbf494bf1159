/*
 * Builds and handles the drawing activity's options menu and the dialogs it opens: saving with an
 * overwrite choice, opening and clearing saved notes, pen size and color, shake level, renaming,
 * deleting and sending the picture. The methods reach the activity through the static
 * main_activity, which must be assigned before any of them runs, and reach the drawing surface and
 * settings through its view and pref fields. onCreateOptionsMenu adds the items,
 * onPrepareOptionsMenu refreshes their state before each display, and onOptionsItemSelected
 * dispatches by item ID to the static helpers. Most actions finish inside dialog callbacks, so
 * their effects land after the calling method has returned. Renaming is a chain of callbacks that
 * prompts again until the typed name needs no cleaning.
 */
package com.zalraren.drawnotek;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.zalraren.utils.KBenriUtils;
import com.zalraren.utils.KDialogResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DrawNoteMenu {

    /**
     * Item IDs passed to Menu.add and matched in onOptionsItemSelected; for the items added, the
     * add order keeps each ID equal to its menu position, which onPrepareOptionsMenu relies on.
     */
    public static final int MENU_SAVE           = 0;
    public static final int MENU_CLEAR_SCREEN   = 1;
    public static final int MENU_UNDO           = 2;
    public static final int MENU_MAILER         = 3;
    public static final int MENU_PEN_SIZE       = 4;
    public static final int MENU_PASTE_PHOTO    = 5;
    public static final int MENU_OPEN_NOTE = 6;
    public static final int MENU_DELETE_FILE    = 7;
    public static final int MENU_SET_NAME       = 8;
    public static final int MENU_SHAKE_CONFIG   = 9;
    public static final int MENU_GOTO_PLAYTOYS   = 10;
    public static final int MENU_ABOUT          = 11;
    public static final int MENU_STAMP          = 12;
    /**
     * Activity all helpers act on; it must be set before any menu or dialog method is called,
     * since each one dereferences it without a check.
     */
    public static DrawNoteK main_activity = null;
    /**
     * Builder for the note-open list, rebuilt on every call to openNoteList.
     */
    public static AlertDialog.Builder openDialog = null;
    /**
     * Labels shown in the note-open list; the click listener reads the chosen name back from here
     * by index.
     */
    public static String[] str_files;
    
    // function for menu
    public static boolean onCreateOptionsMenu(Menu menu, DrawNoteView view) {
        MenuItem itemSave = menu.add(0, MENU_SAVE, 0, R.string.menu_save);
        MenuItem itemClear = menu.add(0, MENU_CLEAR_SCREEN, 0, R.string.menu_clear);
        MenuItem itemUndo = menu.add(0, MENU_UNDO, 0, R.string.menu_undo);
        MenuItem itemMail = menu.add(0, MENU_MAILER, 0, R.string.menu_send);
        MenuItem itemPref = menu.add(0, MENU_PEN_SIZE, 0, R.string.menu_pen);
        MenuItem itemOpen = menu.add(0, MENU_PASTE_PHOTO, 0, R.string.menu_open);
        MenuItem itemOpenNote = menu.add(0, MENU_OPEN_NOTE, 0, R.string.menu_open_note);
        MenuItem itemDele = menu.add(0, MENU_DELETE_FILE, 0, R.string.menu_delete);
        MenuItem itemSetName = menu.add(0, MENU_SET_NAME, 0, R.string.menu_set_name);
        MenuItem itemShake = menu.add(0, MENU_SHAKE_CONFIG, 0, R.string.menu_shake);
        MenuItem itemAbout = menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
        itemDele.setEnabled(view.getTargetFile() != "");
        itemUndo.setEnabled(view.canUndo());
        itemSave.setIcon(android.R.drawable.ic_menu_save);
        itemOpen.setIcon(android.R.drawable.ic_menu_gallery);
        itemUndo.setIcon(android.R.drawable.ic_menu_revert);
        itemDele.setIcon(android.R.drawable.ic_menu_delete);
        itemClear.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        itemAbout.setIcon(android.R.drawable.ic_menu_help);
        itemMail.setIcon(android.R.drawable.ic_menu_send);
        itemShake.setIcon(android.R.drawable.ic_menu_preferences);
        itemPref.setIcon(android.R.drawable.ic_menu_preferences);
        itemSetName.setIcon(android.R.drawable.ic_menu_preferences);
        itemOpenNote.setIcon(android.R.drawable.ic_menu_view);
        return true;
    }
    
    /**
     * Menu.getItem takes a position, not an ID, so this works because onCreateOptionsMenu added
     * items 0 through 9 in ID order. While an animation plays, only Undo is disabled here and the
     * save title is left as it was.
     */
    public static boolean onPrepareOptionsMenu(Menu menu, DrawNoteView view) {
        MenuItem itemDele = menu.getItem(MENU_DELETE_FILE);
        MenuItem itemUndo = menu.getItem(MENU_UNDO);
        MenuItem itemSave = menu.getItem(MENU_SAVE);
        if (view.isPlayingAnime()) {
            itemUndo.setEnabled(false);
        } else {
            itemDele.setEnabled(view.getTargetFile() != "");
            itemUndo.setEnabled(view.canUndo());
            // The save title switches between plain save and save-as-new depending on whether the
            // current save file already exists on disk.
            if (DrawNoteMenu.SaveFileExists()) {
                itemSave.setTitle(R.string.menu_save);
            } else {
                itemSave.setTitle(R.string.menu_save_new);
            }
        }
        return true;
    }
    
    /**
     * Every selection is swallowed while an animation plays, and true is returned in all cases so
     * the framework treats the item as handled.
     */
    public static boolean onOptionsItemSelected(MenuItem item, DrawNoteView view) {
        if (view.isPlayingAnime()) return true; 
        switch (item.getItemId()) {
            case MENU_CLEAR_SCREEN:
                view.clearDrawList();
                break;
            case MENU_SAVE: 
                DrawNoteMenu.save_file();
                break;
            case MENU_PEN_SIZE: 
                DrawNoteMenu.changePenSize();
                break;
            case MENU_UNDO: 
                view.undo();
                break;
            case MENU_MAILER: 
                DrawNoteMenu.sendMail();
                break;
            case MENU_PASTE_PHOTO: 
                DrawNoteMenu.openFileList();
                break;
            case MENU_OPEN_NOTE: 
            	DrawNoteMenu.openNoteList();
            	break;
            case MENU_DELETE_FILE:
                DrawNoteMenu.deleteFile();
                break;
            case MENU_SET_NAME:
                DrawNoteMenu.setFileName();
                break;
            case MENU_SHAKE_CONFIG:
                DrawNoteMenu.shakeConfig();
                break;
            case MENU_GOTO_PLAYTOYS:
                DrawNoteMenu.showPlayToys();
                break;
            case MENU_ABOUT:
                DrawNoteMenu.showAbout();
                break;
        }
        return true;
    }
    
    /**
     * Saves through the view and reports the result, a long toast on success or a message dialog
     * with the save error text on failure.
     */
    public static void save_file_exec() {
        if (main_activity.view.saveToFile() == true) {
            Toast.makeText(main_activity, R.string.msg_saved, Toast.LENGTH_LONG).show();
        } else {
            main_activity.showMessage(
                    main_activity.getAppName(),
                    main_activity.getTextRes(R.string.err_saved));
        }
    }
    
    /**
     * Shorthand for looking up a string resource through the activity.
     */
    public static String msg(int rid) {
        return main_activity.getString(rid);
    }
    
    /**
     * Checks the path the view reports as its save filename; the same lookup is used by save_file
     * to decide whether to ask about overwriting.
     */
    public static boolean SaveFileExists() {
        String savename = main_activity.view.getSaveFilename(true);
        File f = new File(savename);
        return f.exists();
    }
    
    /**
     * When the target file exists, the user picks between overwriting it and starting a new file;
     * otherwise the save runs at once without a dialog.
     */
    public static void save_file() {
        String savename = main_activity.view.getSaveFilename(true);
        File f = new File(savename);
        if (f.exists()) {
            // が存在していたら
            String title = main_activity.getString(R.string.overwrite_file);
            String msg = main_activity.getString(R.string.overwrite_file_msg) + "\n---\nfile: " + f.getName();
            KBenriUtils.showCustomYesNoDialog(main_activity, 
                    title, msg,
                    msg(R.string.override), msg(R.string.new_file),
                    new KDialogResult() {
                        public void onResult(int resultCode, Object obj) {
                            // ID_YES means the overwrite button. Any other result, including the
                            // second button, resets the stored current name before saving.
                            if (resultCode == KDialogResult.ID_YES) {
                                // はい（上書き）を選択した場合
                                save_file_exec();
                            } else {
                                // いいえ（新規ファイル）を選択した場合
                                // 強制的に保存名をリセット
                                main_activity.pref.setCurFilename(null);
                                save_file_exec();
                            }
                        }
                    });
        } else {
            // ファイルがないときは上書きせずに保存
            save_file_exec();
        }
    }

    /**
     * Starts the system image picker; the chosen picture comes back to the activity's result
     * handler under REQUEST_PASTE_PICTURE.
     */
    public static void openFileList() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        
        main_activity.startActivityForResult(
                intent,
                DrawNoteK.REQUEST_PASTE_PICTURE
        );
    }
    
    /**
     * Lists the files in the save folder, newest name first, and loads the one tapped. When there
     * is no storage folder, no files, or no files left after filtering, a message is shown and no
     * list opens.
     */
    public static void openNoteList() {
        openDialog = new AlertDialog.Builder(main_activity);
        openDialog.setTitle("Open");

        File ls = main_activity.view.getSavePath();
        if (ls == null) {
            // ls is null!
            String msg_no_storage = main_activity.getResources().getString(R.string.no_storage);
            main_activity.showMessage(main_activity.getTextRes(R.string.app_name), msg_no_storage);
            return;
        }
        ArrayList<String> files_a = new ArrayList<String>();
        File[] files = ls.listFiles();
        
        String msg_no_note = main_activity.getResources().getString(R.string.no_notes);
       
        if (files == null || files.length == 0) {
        	main_activity.showMessage(main_activity.getTextRes(R.string.app_name), msg_no_note);
            return;
        }
        
        String cname = main_activity.getAppKey() + ".";
        
        // Skips folders, empty names, the send.png temp file written by sendMail_mail, and names
        // that begin with the app key followed by a dot.
        for(int i = 0; i < files.length; i++) {
           File f = files[i];
           if (f.isDirectory() == true) continue;
           String fname = f.getName();
           if (fname == null || fname == "") continue;
           if (fname.equals("send.png")) continue;
           if (fname.startsWith(cname) == true) continue;
           files_a.add(fname);
        }
        
        if (files_a.size() == 0) {
        	main_activity.showMessage(main_activity.getTextRes(R.string.app_name), msg_no_note);
        	return;
        }
        
        // Sorting and then reversing yields descending name order; for example "b.png", "a.png"
        // and "c.png" become "c.png", "b.png", "a.png".
        Collections.sort(files_a);
        Collections.reverse(files_a);
        
        // The clear-all entry is appended after sorting so it always sits last in the list.
        files_a.add(lang(R.string.menu_clear_files));
        
        str_files = new String[files_a.size()];
        for (int i = 0; i < files_a.size(); i++) { str_files[i] = files_a.get(i); }
        
        openDialog.setItems(str_files, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		String name = str_files[id];
        		// Clicks are matched by text, so a file whose name equals this label is treated as
        		// the clear-all entry, which only asks and loads nothing.
        		if (name.equals(lang(R.string.menu_clear_files))) {
        			delete_all_files_yesno();
        			return;
        		}
        		// The full path is rebuilt from the current save folder and the tapped name before
        		// it is handed to the view to load.
        		String f = main_activity.view.getSavePath() + "/" + name;
        		main_activity.view.loadFromFile(f, true);
        	}
        });
        openDialog.setOnCancelListener(new OnCancelListener() {
        	public void onCancel(DialogInterface di) {
        		
        	}
        });
        openDialog.setCancelable(true);
        openDialog.show();
    }
    
    /**
     * Shows a two-item confirm list; only the first item, delete, does anything, and the cancel
     * item just closes the list.
     */
    private static void delete_all_files_yesno() {
    	String[] str_items = { lang(R.string.go_delete),lang(R.string.cancel)};
    	new AlertDialog.Builder(main_activity)
        .setIcon(R.mipmap.ic_launcher)
        .setTitle(R.string.confirm)
        .setItems(str_items, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
		        if (id == 0) {
		        	// Delete All Files
		        	delete_all_files();
		        }
	        }
        })
        .show();
    } 
    
    /**
     * Deletes only plain files whose names start with "D" in the save folder, then reports
     * completion; other files and folders are left in place.
     */
    private static void delete_all_files() {
    	File path = main_activity.view.getSavePath();
    	File[] fs = path.listFiles();
    	for (int i = 0; i < fs.length; i++) {
    		File f = fs[i];
    		if (f.isDirectory()) continue;
    		if (f.getName().startsWith("D") == false) continue;
    		f.delete();
    	}
    	main_activity.showMessage("info", msg(R.string.deleted));
    }

    // for Shake Config
    private static int shake_level_new;
    /**
     * shake_level_new holds the pending choice, seeded from the current level, whose value doubles
     * as the index into OFF, LIGHT, NORMAL, HARD. The detector's level changes only when OK is
     * pressed; Cancel or back leaves it untouched.
     */
    public static void shakeConfig() {
        final String[] str_items = {
                "OFF", "LIGHT", "NORMAL", "HARD"
        };
        shake_level_new = main_activity.shakeDeterminator.shakeLevel;
        new AlertDialog.Builder(main_activity)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.menu_shake)
            .setSingleChoiceItems(str_items, shake_level_new, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    shake_level_new = whichButton;
                }
            })
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Yes so do some stuff */
                    main_activity.shakeDeterminator.shakeLevel = shake_level_new;
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            })
            .show();
    }

    public static void showLicense() {
        showAbout();
    }
    public static void showAbout() {
        String s = main_activity.getString(R.string.copyright) + "\n\n";
        s += main_activity.getString(R.string.desc);
        new AlertDialog.Builder(main_activity)
            .setTitle(R.string.app_name)
            .setMessage(s)
            .setPositiveButton("OK", null)
            .show();
  }
    
    /**
     * Opens a fixed web page in whichever app handles ACTION_VIEW for that address.
     */
    public static void showPlayToys() {
        Uri uri = Uri.parse("http://partner.example/gacha_memo_app/");  
        Intent i = new Intent(Intent.ACTION_VIEW, uri);  
        main_activity.startActivity(i);  
    }

    /**
     * True while either the pen dialog or the stamp dialog is on screen; a dialog that was never
     * created counts as not shown.
     */
    public static boolean dialog_isShown() {
        if (main_activity.penChange_dlg != null && main_activity.penChange_dlg.isShowing()) return true;
        if (main_activity.stamp_dlg != null && main_activity.stamp_dlg.isShowing()) return true;
        return false;
    }
    /**
     * The pen dialog is created once and kept in the activity; later calls reuse it, return early
     * if it is already showing, and attach fresh listeners on each opening. Each action button
     * runs its action and then dismisses the dialog.
     */
    public static void changePenSize() {
        if(main_activity.penChange_dlg == null){
            main_activity.penChange_dlg  = new Dialog(main_activity, R.style.Theme_ConfigDialog);
            main_activity.penChange_dlg.setContentView(R.layout.pen_change);
        main_activity.penChange_dlg.setTitle(R.string.pen_config);
        }
        if (main_activity.penChange_dlg.isShowing()) return;
        final Dialog dlg = main_activity.penChange_dlg;
        Button btnAbout = (Button)dlg.findViewById(R.id.btnAboutDrawNoteK);
        btnAbout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("http://author.example/android-app/drawnotek-ad.php");  
                Intent i = new Intent(Intent.ACTION_VIEW, uri);  
                main_activity.startActivity(i);  
            }
        });
        ((Button)dlg.findViewById(R.id.btnClear)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                main_activity.view.clearDrawList();
                dlg.dismiss();
            }
        });
        ((Button)dlg.findViewById(R.id.btnSave)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DrawNoteMenu.save_file();
                dlg.dismiss();
            }
        });
        ((Button)dlg.findViewById(R.id.btnSend)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DrawNoteMenu.sendMail();
                dlg.dismiss();
            }
        });
        ((Button)dlg.findViewById(R.id.btnUndo)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                main_activity.view.undo();
                dlg.dismiss();
            }
        });
        ((Button)dlg.findViewById(R.id.btnOther)).setOnClickListener(new OnClickListener() {
            // The Other button opens a sub-list; any entry picked also closes the pen dialog
            // through dlg_close.
            public void onClick(View v) {
                String[] items = {
                    lang(R.string.menu_open),
                    lang(R.string.menu_open_note),
                    lang(R.string.menu_shake)
                };
                new AlertDialog.Builder(main_activity)
                    .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case 0: 
                            openFileList();
                            dlg_close();
                            break;
                        case 1:
                                openNoteList();
                                dlg_close();
                                break;
                        case 2: 
                            shakeConfig();
                            dlg_close();
                                break;
                        }
                    }
                })
                .show();
            }
        });
        // set-pen
        final SeekBar bar = (SeekBar)dlg.findViewById(R.id.PenSizeBar);
        final ImageView iv = (ImageView)dlg.findViewById(R.id.imagePenWidth);
        // pen
        final Bitmap bmpPen = Bitmap.createBitmap(64, 64, Config.ARGB_4444);
        final Canvas cPen = new Canvas(bmpPen);
        final Paint pPen = new Paint();
        drawPenCircle(cPen, bmpPen, pPen, iv);
        // The bar is zero-based while pen size starts at 1, so size 5 shows as progress 4 and
        // progress 0 stores size 1.
        bar.setProgress(main_activity.pref.getPenSize() - 1);
        bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
            public void onStopTrackingTouch(SeekBar seekBar){
            }
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                main_activity.pref.setPenSize(progress + 1);
                drawPenCircle(cPen, bmpPen, pPen, iv);
            }
        });
        // Each color button carries a numeric tag from 0 to 8 that picks its color below; the tag
        // must parse as a decimal integer, since parseInt throws otherwise.
        final Button[] buttons = {
                (Button)dlg.findViewById(R.id.radio_red),
                (Button)dlg.findViewById(R.id.radio_green),
                (Button)dlg.findViewById(R.id.radio_blue),
                (Button)dlg.findViewById(R.id.radio_yellow),
                (Button)dlg.findViewById(R.id.radio_black),
                (Button)dlg.findViewById(R.id.radio_white),
                (Button)dlg.findViewById(R.id.cbtn6),
                (Button)dlg.findViewById(R.id.cbtn7),
                (Button)dlg.findViewById(R.id.cbtn8),
        };
        for (final Button b : buttons){
            b.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v){
                    // 選択色の変更
                    main_activity.pref.setPenSize(bar.getProgress() + 1);

                    // A tag outside 0 to 8 keeps the blue default; tag 8, for example, gives
                    // rgb(255,160,0).
                    int tag = Integer.parseInt(v.getTag().toString());
                    int col = Color.BLUE;
                    switch (tag) {
                    case 0: col = Color.RED; break;
                    case 1: col = Color.GREEN; break;
                    case 2: col = Color.BLUE; break;
                    case 3: col = Color.YELLOW; break;
                    case 4: col = Color.BLACK; break;
                    case 5: col = Color.WHITE; break;
                    case 6: col = Color.CYAN; break;
                    case 7: col = Color.MAGENTA; break;
                    case 8: col = Color.rgb(255,160,0); break;
                    }
                    main_activity.pref.setPenColor(col);
                    drawPenCircle(cPen, bmpPen, pPen, iv);
                    main_activity.pref.setPenSize(bar.getProgress() + 1);
                    // Choosing a color also switches back to pen mode, so it ends any other
                    // drawing mode before the dialog closes.
                    main_activity.pref.penMode = DrawNotePref.PEN_MODE_PEN;
                    main_activity.view.anim.flag_move = true;
                    // terminate
                    dlg.dismiss();
                }
            });
        }
        dlg.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        dlg.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dlg.show();
    }

    public static String lang(int id){
        return main_activity.getTextRes(id);
    }

    /**
     * Dismisses the cached pen dialog; it assumes changePenSize has already created it.
     */
    public static void dlg_close() {
            main_activity.penChange_dlg.dismiss();
    }
    
    /**
     * Fills the preview with the background color, then draws a disc at the center whose radius
     * equals the pen size. When the pen color matches the background, a 2-pixel black ring is
     * added so the disc stays visible. The style is reset to FILL at the start because that branch
     * leaves the paint in STROKE.
     */
    public static void drawPenCircle(Canvas cPen, Bitmap bmpPen, Paint pPen, ImageView iv) {
        pPen.setAntiAlias(true);
        pPen.setStyle(Style.FILL);
        pPen.setColor(DrawNotePref.BackgroundColor);
        cPen.drawRect(new Rect(0,0,64,64), pPen);
        // color
        if (main_activity.pref.getPenColor() != DrawNotePref.BackgroundColor) {
            pPen.setColor(main_activity.pref.getPenColor());
            cPen.drawCircle(32, 32, main_activity.pref.getPenSize(), pPen);
        } else {
            pPen.setColor(main_activity.pref.getPenColor());
            cPen.drawCircle(32, 32, main_activity.pref.getPenSize(), pPen);
            pPen.setStrokeWidth(2);
            pPen.setStyle(Style.STROKE);
            pPen.setColor(Color.BLACK);
            cPen.drawCircle(32, 32, main_activity.pref.getPenSize(), pPen);
        }
        // set image
        iv.setImageBitmap(bmpPen);
    }
    
    public static void deleteFile() {
        String f = main_activity.view.getTargetFile();
        String msg = main_activity.getResources().getString(R.string.delete_confirm);
        msg += "\nfile://" + f;
        new AlertDialog.Builder(main_activity)
          .setIcon(R.mipmap.ic_launcher)
          .setTitle(R.string.confirm)
          .setMessage(msg)
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              /* User clicked Yes so do some stuff */
                main_activity.view.deleteFile();
            }
          })
          .setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          })
          .show();
    }
    
    /**
     * Temporarily switches the view's save format, writes the picture to send.<format> in the save
     * folder, and offers it through a share chooser. For "png" that is send.png with type
     * image/png. The old format is restored right after the chooser starts, since startActivity
     * returns at once.
     */
    public static void sendMail_mail(String format) {
        // 一時ファイルに保存する
        String tmpFormat = main_activity.view.saveFormat;
        main_activity.view.saveFormat = format;
        String datadir = main_activity.view.getSavePath().getAbsolutePath();
        String mailfile = datadir + "/send." + format;
        main_activity.view.saveToFile(mailfile, true);
        // メール送信
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("image/" + format);
        Uri attachFileUri = Uri.parse("file://" + mailfile);
        mailIntent.putExtra(Intent.EXTRA_STREAM, attachFileUri);
        String subject = main_activity.getString(R.string.app_name);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // chooser = セレクタを必ず表示させる
        try {
            // The chooser is always shown; when no app can take the share, an error message
            // appears and the format is still restored afterward.
            main_activity.startActivity(Intent.createChooser(mailIntent, "Select Mailer"));
        } catch (android.content.ActivityNotFoundException e) {
            main_activity.showMessage("ERROR", "No Mailer!!");
        }
        main_activity.view.saveFormat = tmpFormat;
    }
    
    public static void sendMail() {
        sendMail_mail("png");
    }
    
    // Set Filename
    public static void setFileName() {
        String title = main_activity.getString(R.string.menu_set_name);
        String message = main_activity.getString(R.string.input_name_msg);
        setFileName_re(title, message, main_activity.getAppName());
    }
    
    /**
     * Cancel ends the prompt. Otherwise the input is trimmed and cleaned; if cleaning changed it,
     * a message is shown and the prompt reopens with the cleaned name, for example "my note!"
     * reopens as "mynote". A name that comes through unchanged goes on to changeFileName.
     */
    public static void setFileName_re(final String title, final String message, final String newName) {
        KBenriUtils.showInputBox(main_activity, title, message, newName, new KDialogResult() {
            public void onResult(int resultCode, Object obj) {
                if (resultCode == KDialogResult.ID_CANCEL) return;
                String newName = (String) obj;
                newName = newName.trim();
                final String newName2 = normalizeName(newName);
                if (newName2.equals(newName) == true) {
                    changeFileName(newName2);
                } else {
                    // 不正な文字を取り除いた名称を出す
                    String im = main_activity.getString(R.string.invalid_filename);
                    KBenriUtils.showMessage(main_activity, title, im, new KDialogResult() {
                        public void onResult(int resultCode, Object obj) {
                            setFileName_re(title, message, newName2);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Renames through the view and reports the result, an error dialog on failure or the saved
     * toast on success.
     */
    public static void changeFilename_re(String newName) {
        if (! main_activity.view.renameFile(newName)) {
            String msg = main_activity.getResources().getString(R.string.err_saved);
            main_activity.showMessage("ERROR", msg);
        } else {
            Toast.makeText(main_activity, R.string.msg_saved, Toast.LENGTH_LONG).show();
        }
        
    }
    
    /**
     * Adds ".png" before checking, so "mynote" is looked up and renamed as "mynote.png", and an
     * existing file of that name needs confirmation first.
     */
    public static void changeFileName(String newName) {
        newName = newName + ".png";
        final String newName2 = newName;
        
        if (main_activity.view.fileExists(newName) == false) {
            changeFilename_re(newName);
        } else {
            // 上書きして良いか？
            String title = main_activity.getString(R.string.overwrite_file);
            String message = main_activity.getString(R.string.overwrite_file_msg);
            KBenriUtils.showYesNoDialog(main_activity, title, message, new KDialogResult() {
                public void onResult(int resultCode, Object obj) {
                    // ID_NO means the user declined the overwrite. Nothing is renamed, and a
                    // short toast says so.
                    if (resultCode == KDialogResult.ID_NO)  {
                        Toast.makeText(main_activity, R.string.msg_not_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        changeFilename_re(newName2);
                    }
                }
            });
        }
        
    }
    
    // ファイル名を正規化する
    public static String normalizeName(String name) {
        String n = "";
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (canUseFName(c)) n += c;
        }
        if (n == "") n = main_activity.getAppName();
        return n;
    }
    
    /**
     * Accepts every character above 255, such as full-width text, plus ASCII letters, digits and _
     * - . @ ( ). Spaces, other symbols and Latin-1 characters from 128 to 255 are rejected.
     */
    public static Boolean canUseFName(char c) {
        // 全角は OK とする
        if (c > 255) return true;
        // 使える記号など
        if ('a' <= c && c <= 'z') return true;
        if ('A' <= c && c <= 'Z') return true;
        if ('0' <= c && c <= '9') return true;
        if (c == '_' || c == '-') return true;
        if (c == '.' || c == '@') return true;
        if (c == '(' || c == ')') return true;
        return false;
    }
    
}
