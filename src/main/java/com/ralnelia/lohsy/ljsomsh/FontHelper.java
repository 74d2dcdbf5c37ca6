package com.ralnelia.lohsy.ljsomsh;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
    /**
     * The SDK ships no font of its own, so its views use the system's default typeface.
     */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
