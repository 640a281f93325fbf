package net.belnotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The Android host's part under Robolectric: the device's ANDROID_ID, the launch from the
 * manifest's launcher intent, and the delivery of started services' commands.
 */
final class Host {
    private static int startId;

    static ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    static AppActivity launch() throws ClassNotFoundException {
        return (AppActivity) launcher().setup().get();
    }

    /** Delivers each command that startService recorded to the service. */
    static void deliverCommands(ServiceController<BackgroundDownloadService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            service.withIntent(intent).startCommand(0, ++startId);
    }

    static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    static byte[] sha384(String text) throws Exception {
        return MessageDigest.getInstance("SHA-384").digest(text.getBytes("UTF-8"));
    }

    /** body is fields, then hash: Base64 of SHA-384 over secret and fields. */
    static void assertSignedBody(String secret, String fields, String body) throws Exception {
        String[] signed = body.split("&hash=");
        assertEquals(fields, signed[0]);
        assertEquals(Base64.getEncoder().encodeToString(sha384(secret + fields)), URLDecoder.decode(signed[1], "UTF-8"));
    }

    /** Waits up to ten seconds for a log line under tag that contains text. */
    static void awaitLog(String tag, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
                if (item.msg.contains(text)) return;
            Thread.sleep(50);
        }
        fail("no log under " + tag + " containing " + text + ": " + ShadowLog.getLogsForTag(tag));
    }
}
