package com.zalraren.drawnotek;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

public class LongTouchHandler extends Handler {	
	private DrawNoteView view;
	private Boolean enabled = false;
	private Point lastPos = new Point(-1, -1);
	private int counter = 0;
	private int tryCount = 3;
	private int delay;
	
	public LongTouchHandler(DrawNoteView view, int delay, int tryCount) {
		this.view = view;
		this.delay = delay;
		this.tryCount = tryCount;
	}
	/**
	 * Enabling snapshots the current touch position, drops a tick still pending from an earlier
	 * chain and starts a new chain. Disabling only makes pending ticks return early.
	 */
	public void setEnabled(Boolean value) {
		enabled = value;
		if (enabled) {
			lastPos = new Point(view.touchPos);
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
			counter = 0;
		}
	}
	@Override
	public void handleMessage(Message msg) {
	    // With tryCount 3, the fourth tick in range changes the pen size, about 4 × delay after
	    // enabling.
	    if (!enabled) return;
	    // もし移動量が大きかったらキャンセル
	    if (DrawNoteView.calcDistance(view.oldPos, lastPos) >= 8) {
	    	enabled = false; return; // キャンセル
	    }
	    counter++;
	    if (counter > tryCount) { // 規定回数を超えて長押しなら
	    	enabled = false;
	    	// ペンの太さを変更
            DrawNoteMenu.changePenSize();
	    } else {
            // 一定時間後に再取得
	    	sendMessageDelayed(obtainMessage(0), delay);
	    }
	    return;
	}
}
