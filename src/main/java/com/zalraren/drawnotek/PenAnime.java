/*
 * Tracks the frame, position, alpha and jitter of a star animation cut from one sprite-strip
 * bitmap. start, fade and restart place it at a point with different alpha, and restart also adds
 * jitter. next plays every frame and then stops by setting index to -1, while next2 loops over
 * only the first frames.
 */
package com.zalraren.drawnotek;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

// ------------------------------------------
// PenAnime Class: ペンのアニメーション
// ------------------------------------------
public class PenAnime {
    public final int Count = 5;
    public final int IndexFireEnd = 1;
    public final int w = 120;
    public final int h = 110;
    public Bitmap bmp = null;
    public int index = -1;   // 現在のインデックス
    private Point pos = new Point(0, 0); // アニメの中心座標
    public int alpha = 255;
    public int random_size = 0;
    private Resources r;
    
    public PenAnime(Resources r) {
        this.r = r;
        loadAnime();
    }

    private void loadAnime() {
        try {
            bmp = BitmapFactory.decodeResource(r, R.mipmap.line_star);
        } catch (Exception e) {
            bmp = null;
        }
    }

    // 開始
    public void start(Point pt) { // 開始
        pos.x = pt.x;
        pos.y = pt.y;
        index = 0;
        random_size = 0;
        alpha = 30; // start(初回)用
    }
    public void fade(Point pt) { // ホバー用(Dock開放時)
        pos.x = pt.x;
        pos.y = pt.y;
        index = 0;
        random_size = 0;
        alpha = 150;
    }
    public void restart(Point pt) { // 動作中にもう一回(long移動形状用)
        pos.x = pt.x;
        pos.y = pt.y;
        alpha = 50;
        random_size = 4;
        if (index < 0) {
            index = 0;
        } else {
            next2();
        }
    }
    // 現在表示するべきアニメの矩形を取得
    public Rect getAnimeRect() {
        // Frames sit side by side, each w pixels wide, so index 2 gives x from 240 to 359.
        return new Rect(index * w, 0, (index + 1) * w - 1, h);
    }
    // 現在表示するべき座標を得る
    public Rect getTargetRect() {
        // Centers the target on pos with a fixed half width of 55 and a half height of 55, then
        // shifts both corners by random_size.
        int w = 110 / 2;
        int h = this.h / 2;
        int x = pos.x - w;
        int y = pos.y - h;
        x += random_size;
        y += random_size;
        return new Rect(x, y, x + this.w, y + this.h);
    }
    // 次のアニメに進める
    public void next() { // 最後までアニメ
        index++;
        if (index >= Count) {
            index = -1;
        }
    }
    public void next2() { // 最小のアニメ
        if (index < 0) {
            index = 0;
        } else {
            index++;
        }
        // With IndexFireEnd at 1, this alternates between frames 0 and 1.
        if (index > IndexFireEnd) index = 0;
    }
    
} // of class PenAnime
