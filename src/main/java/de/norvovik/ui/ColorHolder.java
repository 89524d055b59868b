/*
 * Stores two colour ints in a private SharedPreferences file and reads them back with fallbacks.
 * Setters commit through apply, so getters see the new value at once while the disk write happens
 * in the background. Each call looks up the file by name through the given context.
 */
package de.norvovik.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's colours from the backend's app data, so that the player's controller can apply
 * them. Without stored values the defaults apply.
 */
public final class ColorHolder {
    private static final String PREFS_NAME = "colors";
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_ICON_TINT = "icon_tint";

    /**
     * ARGB values: 0xCC alpha over black gives a mostly opaque black background, and the icon
     * default is opaque white.
     */
    private static final int DEFAULT_BACKGROUND = 0xCC000000;
    private static final int DEFAULT_ICON_TINT = 0xFFFFFFFF;

    private ColorHolder() {
    }

    public static void setBackground( Context context, int color ) {
        getPreferences( context ).edit().putInt( KEY_BACKGROUND, color ).apply();
    }

    public static void setIconTint( Context context, int color ) {
        getPreferences( context ).edit().putInt( KEY_ICON_TINT, color ).apply();
    }

    public static int getBackground( Context context ) {
        return getPreferences( context ).getInt( KEY_BACKGROUND, DEFAULT_BACKGROUND );
    }

    public static int getIconTint( Context context ) {
        return getPreferences( context ).getInt( KEY_ICON_TINT, DEFAULT_ICON_TINT );
    }

    /**
     * Any Context works here, because the same name always yields the same preferences file.
     */
    private static SharedPreferences getPreferences( Context context ) {
        return context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }
}
