/*
 * Persists whether the drag demo still has to be shown, as a single boolean in the private
 * "CatPref" preferences file.
 */
package com.zennorel.talkingcat;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennorel.talkingcat.core.SettingsManager;

public class AndroidSettingsManager implements SettingsManager {

    public static String PREF = "CatPref";

    public static String DRAGDEMO = "DragDemo";

    @Override
    public boolean getDragDemo() {
        SharedPreferences settings = AndroidLauncher.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install shows the demo until setDragDemoShowed stores
        // false.
        return settings.getBoolean(DRAGDEMO, true);
    }

    @Override
    public void setDragDemoShowed() {

        SharedPreferences sharedpreferences = AndroidLauncher.getAppContext().getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(DRAGDEMO, false);
        // commit writes synchronously, so the flag is stored when this returns.
        editor.commit();

    }
}
