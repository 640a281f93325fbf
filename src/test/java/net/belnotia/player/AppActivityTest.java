/*
 * Checks AppActivity's entry points under Robolectric against a freshly launched activity. Each
 * test starts from Host.launch, which sets ANDROID_ID to device-1 and launches through the
 * manifest's launcher intent. Outcomes are read from what the app leaves behind: log lines awaited
 * through Host.awaitLog, requests taken from a MockWebServer, intents and permission requests
 * recorded by Robolectric's shadows, and files in external storage.
 */
package net.belnotia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private AppActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Host.launch();
    }

    @Test
    public void startsFromTheLauncherWithTheScreenKeptOn() {
        assertSame(activity, AppActivity.getMainActivity());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void purchaseReportsNotInitedForThisDistribution() throws Exception {
        // Even after purchaseInit, a purchase in this build fails with the not-inited message,
        // which shows up as an elitor_core log line.
        activity.purchaseInit("public-key");
        activity.purchase("coins", true);
        Host.awaitLog("elitor_core", "triggerPurchaseFailure message=Purchase not inited yet");
    }

    @Test
    public void purchaseDetailIsPostedWithItsHash() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("www.studio.example").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("ok"));
        // Listens on loopback at 443, the default HTTPS port. The request must arrive there for
        // takeRequest to return.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        try {
            // The detail is passed already URL-encoded and must reach the body unchanged as the
            // first field, so %26 stays %26. The device and app fields follow, and
            // Host.assertSignedBody checks the hash after them.
            AppActivity.sendPurchaseDetailToServer("token=t%261");
            Host.assertSignedBody("YOUR_SECRET_KEY", "token=t%261&deviceId=" + Host.enc(AppActivity.getDeviceID(activity))
                    + "&deviceName=" + Host.enc(Build.MODEL) + "&osVersion=" + Host.enc(Build.VERSION.RELEASE)
                    + "&distribution=CHB&appBundle=net.belnotia.player&appVersion=1.0&versionCode=1",
                    server.takeRequest().getBody().readUtf8());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void storeActionOpensTheMarket() {
        // Each call opens a bazaar: URI in the market package. The app's own page opens by
        // default, a rating uses the EDIT action, and a developer id opens an author collection.
        AppActivity.storeAction(Conf.STORE_ACTION_APP);
        assertStarted("android.intent.action.VIEW", "bazaar://details?id=net.belnotia.player");
        AppActivity.storeAction(Conf.STORE_ACTION_RATE, "other.app");
        assertStarted("android.intent.action.EDIT", "bazaar://details?id=other.app");
        AppActivity.storeAction(Conf.STORE_ACTION_DEVELOPER, "dev");
        assertStarted("android.intent.action.VIEW", "bazaar://collection?slug=by_author&aid=dev");
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        // SHA-384 of device-1 is 48 bytes. URL-safe Base64 writes those as 64 characters with no
        // padding, after the and- prefix.
        assertEquals("and-" + Base64.getUrlEncoder().encodeToString(Host.sha384("device-1")), AppActivity.getDeviceID(activity));
        assertEquals("net.belnotia.player", AppActivity.getStaticPackageName());
        assertEquals(activity.getCacheDir().getPath(), AppActivity.GetCacheDirectory());
    }

    @Test
    public void pageEntryIsReportedToAnalytics() throws Exception {
        AppActivity.reportPageEntry("shop");
        Host.awaitLog("FirebaseAnalytics", "change_page Bundle[{page_name=shop}]");
    }

    @Test
    public void screenshotsGoToTheGalleryOnceStorageIsAllowed() throws Exception {
        File gallery = new File(Environment.getExternalStorageDirectory(), "Belnotia Player");
        // With storage already granted, requestPermission asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.requestPermission();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        gallery.getParentFile().mkdirs();
        assertTrue(gallery.createNewFile()); // a file where the folder goes: the copy can't be written
        // When the copy fails, the source screenshot is kept.
        File kept = screenshot("kept");
        AppActivity.addImageToGallery(kept.getPath());
        assertTrue(kept.exists());
        // Once the blocking file is gone the folder can be made, and a successful copy moves the
        // screenshot, deleting the source.
        assertTrue(gallery.delete());
        File first = screenshot("one");
        assertTrue(AppActivity.addImageToGallery(first.getPath()));
        assertFalse(first.exists());
        assertGalleryHolds(gallery, "one");

        // With storage denied, addImageToGallery asks for it under request code 120 and holds the
        // file. A denied answer leaves the file in place, and a granted answer to the same code
        // finishes the move.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        File second = screenshot("two");
        AppActivity.addImageToGallery(second.getPath());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(120, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(120, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(second.exists());
        activity.onRequestPermissionsResult(120, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(second.exists());
        assertGalleryHolds(gallery, "two");
    }

    @Test
    public void vibratorStartsAndStops() {
        // Vibrator alone resolves to the app's class in this package, so android.os.Vibrator is
        // written out to reach the system service's shadow.
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        Vibrator.vibrate(300);
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        Vibrator.cancelVibrate();
        assertFalse(vibrator.isVibrating());
    }

    private void assertStarted(String action, String data) {
        // Takes the next started intent in order, so the three store actions are checked one after
        // another.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        assertEquals("com.farsitel.bazaar", intent.getPackage());
    }

    private File screenshot(String content) throws Exception {
        // Each screenshot is a temp file in the cache dir whose content is a marker that
        // assertGalleryHolds looks for.
        File file = File.createTempFile("shot", ".png", activity.getCacheDir());
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static void assertGalleryHolds(File gallery, String content) throws Exception {
        // Passes when a file both has the screenshot name (Screenshot_, eight digits, underscore,
        // six digits, .png) and holds the marker.
        for (File file : gallery.listFiles())
            if (file.getName().matches("Screenshot_\\d{8}_\\d{6}\\.png") && content.equals(new String(Files.readAllBytes(file.toPath()))))
                return;
        throw new AssertionError("no screenshot holding " + content);
    }
}
