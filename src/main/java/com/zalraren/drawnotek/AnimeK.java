/*
 * Plays a sprite-strip animation whose frames sit side by side in one bitmap. loadImage decodes
 * the strip, derives the frame count from its width and resets the frame index. moveNext then
 * steps that index, and getRandomAnime picks the next animation type. The public fields are the
 * drawing state the caller reads.
 */
package com.zalraren.drawnotek;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

// 真ん中に表示するアニメーション
public class AnimeK {
    public int index = 0, count = 3; // 描画用パラメータ
    public int default_width = 480;
    public int width = default_width;
    public int type = TYPE_NORMAL;
    public static final int TYPE_CLEAR = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_MIDDLE = 2;
    public static final int TYPE_RIGHT = 3;
    public static final int TYPE_ANGRY = 4;
    public int interval = 210; // indexを進める周期
    public int sleep_interval = 0;
    public boolean flag_move = false;
    public int delta_index = 0;
    public int delta_count = 2;
    private int lastRandomAnime = AnimeK.TYPE_NORMAL;

    private Resources resources;

    public AnimeK(Resources r) {
        this.resources = r;
    }

    public Bitmap loadImage(int type) {
        Bitmap bmp = null;
        this.type = type;
        this.width = this.default_width;
        // Only TYPE_CLEAR maps to a resource here, with 110-pixel frames; other types keep the 480
        // default width.
        int res = 1;
        switch (type) {
            case TYPE_CLEAR: res = R.mipmap.line_star; width = 110; break;
        }
        try {
            bmp = BitmapFactory.decodeResource(resources, res);
        } catch (Exception ex) {
            // cannot loading
        }
        // A decode exception is swallowed and leaves bmp null, which turns flag_move off.
        if (bmp != null) {
            // count - width
            count = bmp.getWidth() / width;
            flag_move = true;
            index = 0;
        } else {
            flag_move = false;
        }
        return bmp;
    }

    public int getRandomAnime() {
        int num = AnimeK.TYPE_NORMAL;
        // Changes about 20% of the time, or always after TYPE_ANGRY; the result is 1 to 4, never
        // TYPE_CLEAR, and an ANGRY draw is redrawn with 80% chance.
        if (type == AnimeK.TYPE_ANGRY || Math.random() >= 0.8) {
            // change
            num = (int)Math.floor(Math.random() * 4) + 1;
            if (num == AnimeK.TYPE_ANGRY && Math.random() < 0.8) {
                num = (int)Math.floor(Math.random() * 4) + 1;
            }
            this.lastRandomAnime = num;
        } else {
            num = this.lastRandomAnime;
        }
        return num;
    }

    /**
     * index advances once every delta_count calls; with count 3 and delta_count 2 the sixth call
     * wraps index to 0 and returns false.
     */
    public boolean moveNext() {
        boolean nextAnime = true;
        delta_index ++;
        if (delta_count <= delta_index) {
            delta_index = 0;
            index ++;
        }
        if (count <= index) {
            index = 0;
            nextAnime = false;
        }
        return nextAnime;
    }

}
