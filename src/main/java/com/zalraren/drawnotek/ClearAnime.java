/*
 * AnimeK subtype that only passes its Resources to the parent.
 */
package com.zalraren.drawnotek;

import android.content.res.Resources;

public class ClearAnime extends AnimeK {
    public ClearAnime(Resources res) {
        super(res);
    }
}
