/*
 * Static helpers that start or cancel device vibration through the system vibrator service,
 * fetched each time from AppActivity's context.
 */
package net.belnotia.player;

import android.content.Context;

final public class Vibrator {
    public static void vibrate(int milliseconds) {
        android.os.Vibrator v = (android.os.Vibrator) AppActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is given in milliseconds.
        v.vibrate(milliseconds);
    }

    public static void cancelVibrate() {
        android.os.Vibrator v = (android.os.Vibrator) AppActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();
    }
}
