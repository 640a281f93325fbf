/*
 * Drives BackgroundDownloadService through its static request methods. Those methods record
 * startService intents, which Host.deliverCommands then feeds to one service built with
 * Robolectric. A MockWebServer answers with set bodies, errors, delays or silence. Each test
 * checks where the app reports: elitor_core log lines, the signed request body, the progress
 * notification, and whether the service stopped itself.
 */
package net.belnotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadServiceTest {
    /**
     * The id the progress notification is looked up under. The chunk test also expects it as the
     * foreground notification id.
     */
    private static final int NOTIFICATION_ID = 195826641;
    private final MockWebServer server = new MockWebServer();
    private ServiceController<BackgroundDownloadService> service;

    @Before
    public void start() throws Exception {
        Host.launch();
        // The service is only created here. Commands reach it later through Host.deliverCommands.
        service = Robolectric.buildService(BackgroundDownloadService.class).create();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void generalInfoReplyReachesTheNativeCore() throws Exception {
        server.enqueue(new MockResponse().setBody("info-reply"));
        // Queued second, so the next request gets a 500 and reports data=null.
        server.enqueue(new MockResponse().setResponseCode(500));
        // The payload level=3 goes last in the signed body, URL-encoded as level%3D3.
        int id = BackgroundDownloadService.requestDownload(server.url("/info").toString(), "", "level=3");
        Host.deliverCommands(service);
        Host.awaitLog("elitor_core", "tirggerDownloadGeneralInfoDone id=" + id + " data=info-reply");
        Host.assertSignedBody("SECURE_KEY_PLACEHOLDER", "deviceId=" + Host.enc(AppActivity.getDeviceID(service.get()))
                + "&deviceName=" + Host.enc(service.get().getDeviceName()) + "&osVersion=" + Host.enc(Build.VERSION.RELEASE)
                + "&distribution=CHB&appBundle=net.belnotia.player&appVersion=1.0&versionCode=1&payload=level%3D3",
                server.takeRequest().getBody().readUtf8());

        // Ids count up by one per request.
        assertEquals(id + 1, BackgroundDownloadService.requestDownload(server.url("/info").toString(), null, null));
        Host.deliverCommands(service);
        Host.awaitLog("elitor_core", "tirggerDownloadGeneralInfoDone id=" + (id + 1) + " data=null");
        // A null payload adds no payload field.
        assertFalse(server.takeRequest().getBody().readUtf8().contains("payload="));
        // Neither download left a notification, and the service stopped itself after the last one.
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // no request can be built for this URL: the native core still gets null and the service ends
        service = Robolectric.buildService(BackgroundDownloadService.class).create();
        int unsent = BackgroundDownloadService.requestDownload("ftp://localhost/info", null, null);
        Host.deliverCommands(service);
        Host.awaitLog("elitor_core", "tirggerDownloadGeneralInfoDone id=" + unsent + " data=null");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void chunkProgressShowsInTheNotificationUntilDone() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // the chunk count comes once the chunks are queued, then the chunks one by one
                String path = request.getPath();
                // The info reply comes after 200 ms with a chunk count of 2, chunk0 after 700 ms
                // and chunk1 after 1500 ms. The notification therefore sits at 50% between about
                // 700 and 1500 ms.
                long delay = path.equals("/info") ? 200 : path.equals("/chunk0") ? 700 : 1500;
                return new MockResponse().setBody(path.equals("/info") ? "2" : "chunk").setBodyDelay(delay, TimeUnit.MILLISECONDS);
            }
        });
        int id = BackgroundDownloadService.requestDownload(server.url("/info").toString(), "pack", null);
        // Chunks are queued with the download's id and an index before any command is delivered.
        BackgroundDownloadService.downloadChunk(server.url("/chunk0").toString(), id, 0);
        BackgroundDownloadService.downloadChunk(server.url("/chunk1").toString(), id, 1);
        Host.deliverCommands(service);
        // Right after delivery no reply has come, so the title is the name at 0% and the service
        // runs in the foreground.
        assertProgress("pack(0%)", 0);
        assertEquals(NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());

        // Polls for up to 2 s (200 × 10 ms) until chunk0 is done, which is one chunk of two, or
        // 50%.
        for (int i = 0; i < 200 && !"pack(50%)".equals(title(notification())); i++) Thread.sleep(10);
        assertProgress("pack(50%)", 50);
        // chunk1's body, chunk, is 5 bytes, and progress reaches 1.00 once both chunks are done.
        Host.awaitLog("elitor_core", "triggerDownloadChunkDone id=" + id + " chunk=1 bytes=5 progress=1.00");
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(notification());
        // The three requests are the info request and two chunk requests, taken in arrival order.
        // The chunk bodies carry only deviceId and hash.
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = server.takeRequest();
            if (request.getPath().startsWith("/chunk"))
                assertTrue(request.getBody().readUtf8().matches("deviceId=[^&]+&hash=[^&]+"));
        }
    }

    @Test
    public void cancelDownloadCancelsItsCalls() throws Exception {
        // The server takes the request and never answers, so the call is still in flight when it
        // is cancelled.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        int id = BackgroundDownloadService.requestDownload(server.url("/info").toString(), "big", null);
        Host.deliverCommands(service);
        // Waits until the request has reached the server before cancelling.
        server.takeRequest();
        BackgroundDownloadService.cancelDownload(id);
        // The cancelled call still reports data=null.
        Host.awaitLog("elitor_core", "tirggerDownloadGeneralInfoDone id=" + id + " data=null");
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void deviceNameJoinsMakerAndModel() {
        // Maker abc with model abc 7 gives Abc 7, not Abc abc 7, and with model 7 also gives Abc
        // 7. The maker is not repeated, and the first letter is capitalized.
        ShadowBuild.setManufacturer("abc");
        ShadowBuild.setModel("abc 7");
        assertEquals("Abc 7", service.get().getDeviceName());
        ShadowBuild.setModel("7");
        assertEquals("Abc 7", service.get().getDeviceName());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under the id.
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    private static String title(Notification notification) {
        // Handles null, so the polling loop can test a notification that is gone or not yet
        // posted.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private void assertProgress(String title, int progress) {
        Notification notification = notification();
        assertEquals(title, title(notification));
        // Progress is a percentage, with a max of 100.
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(progress, notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }
}
