/*
 * Turns game requests into Android intents, opening this app's store page or launching another
 * game, and forwards action names to Analytics. Each call depends on the context that
 * AndroidLauncher stores.
 */
package com.zennorel.talkingcat;

import android.content.Intent;
import android.net.Uri;

import com.zennorel.talkingcat.core.AndroidActionManager;

public class AndroidAction implements AndroidActionManager {

    public AndroidAction() {

    }

    @Override
    public void rateApp() {

        // The store link is built from the running app's own package name.
        String url = "https://play.google.com/store/apps/details?id=" + AndroidLauncher.getAppContext().getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        AndroidLauncher.getAppContext().startActivity(i);
    }

    @Override
    public void playNow() {

        String packageName = "com.zennorel.jumpykittycat";
        Intent intent = AndroidLauncher.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage gives null when no launchable app with this package is
        // installed.
        if (intent == null) {
            // Not installed: open the store page instead

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // Starts the target activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidLauncher.getAppContext().startActivity(intent);

    }

    @Override
    public void reportAction(String name) {

        Analytics.ReportAction(name);

    }
}
