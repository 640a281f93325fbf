/*
 * Runs form-encoded HTTP POST requests for native code as an Android started service. The static
 * requestDownload and downloadChunk pack a URL and ids into an Intent, onStartCommand turns it
 * into a RequestInfo, and queueRequest hashes the form body and enqueues it on one of two OkHttp
 * clients. Each result goes back to native code through one of the two native trigger methods;
 * chunk results also update a shared progress map that drives a foreground progress notification.
 * A counter of outstanding requests lets the service stop itself once every callback has run.
 */
package net.belnotia.player;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.belnotia.player.error.DigestEncoder;

public class BackgroundDownloadService extends Service {
    private static final int NOTIFICATION_ID = 195826641;
    private static final String TAG = "NOVARO-BG-DOWNLOADER";

    static {
        // Loads the native library that supplies the two native trigger methods; it runs when the
        // class is first loaded, before either method can be called.
        System.loadLibrary("elitor_core");
    }

    private static NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    /**
     * Maps a request id to its display name and progress, but only for requests started with a
     * name. Callers synchronize on the map itself before reading or changing it.
     */
    private static HashMap<Integer, RequestStatus> serviceStatus = new HashMap<Integer, RequestStatus>();
    /**
     * This client carries chunk requests and clientStream carries general-info requests, so each
     * kind has its own dispatcher and cancelDownload must search both.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final OkHttpClient clientStream = new OkHttpClient();
    private final MediaType RequestMediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private int ICON_RESOURCE_ID;
    private AtomicBoolean isNotificationForeground;
    /**
     * Count of requests sent but not yet answered; it is created in onCreate, which runs before
     * onStartCommand ever reaches queueRequest.
     */
    private AtomicInteger pendingRequests;
    /**
     * Next id for requestDownload to hand out, starting at 0 and rising by one per call.
     */
    private static int requestId = 0;


    /**
     * Drops the request's progress entry so the notification stops showing it, then cancels every
     * queued or running call on both clients whose tag matches. An enqueued call that is cancelled
     * still reaches onFailure, so its done method runs and the counter falls.
     */
    public static void cancelDownload(int requestId)
    {
        // queueRequest tags each call with the id's string form, so the match has to compare
        // strings rather than ints.
        String strId = String.valueOf(requestId);

        synchronized (serviceStatus) {
            serviceStatus.keySet().remove(requestId);
        }
        for(Call call : client.dispatcher().queuedCalls())
            if (call.request().tag().equals(strId))
                call.cancel();
        for(Call call : client.dispatcher().runningCalls())
            if (call.request().tag().equals(strId))
                call.cancel();
        for(Call call : clientStream.dispatcher().queuedCalls())
            if (call.request().tag().equals(strId))
                call.cancel();
        for(Call call : clientStream.dispatcher().runningCalls())
            if (call.request().tag().equals(strId))
                call.cancel();
    }

    /**
     * Called after each done method has lowered the counter. For example, with two chunks in
     * flight the first answer leaves 1 and the service keeps running; the second leaves 0 and the
     * service stops.
     */
    private void checkForServiceEnded()
    {
        if(pendingRequests.get() == 0) {
            serviceStatus.clear();
            stopSelf();
            Log.d(TAG, "no more downloads... ending service");
        }
    }

    /**
     * Returns "" for null or empty input and leaves the string unchanged when its first character
     * is already upper case.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } 

    /**
     * Avoids repeating the maker: manufacturer "acme" with model "acme X1" gives "Acme X1", while
     * model "Z5" gives "Acme Z5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Used only on Android O and later, where a notification builder needs a channel. The channel
     * id is the name passed in, which is returned so it can go straight into the builder.
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected String createNotificationChannel(String channelName) {

        NotificationChannel chan = new NotificationChannel(channelName,"Novaro Download Service", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);

        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelName;
    }

    /**
     * Sends a chunkId extra, so onStartCommand routes this request to the chunk path. Exceptions
     * are caught here and are not passed back to the caller.
     */
    public static void downloadChunk(String url , int id, int chunkId)
    {
        try {
            Intent intent = new Intent(AppActivity.getMainActivity(), BackgroundDownloadService.class);
            intent.putExtra("url", url);
            intent.putExtra("id", id);
            intent.putExtra("chunkId", chunkId);
            AppActivity.getMainActivity().startService(intent);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
        }
    }

    /**
     * The returned id is what cancelDownload and the native callbacks use to refer to this
     * request. Only a non-empty name gets the request a progress entry and a place in the
     * notification. There is no chunkId extra, so onStartCommand reads -1.
     */
    public static int requestDownload(String url, String name, String payload)
    {
        int id = requestId;
        requestId++;


        Intent intent = new Intent(AppActivity.getMainActivity(), BackgroundDownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("id", id);

        if(name != null && !name.isEmpty())
            intent.putExtra("name", name);

        if(payload != null && !payload.isEmpty())
            intent.putExtra("payload", payload);

        AppActivity.getMainActivity().startService(intent);
        return id;
    }

    /**
     * The counter rises before any work so the service cannot end while this request is
     * outstanding. Each callback path, or the catch when the request cannot be sent, lowers it
     * exactly once, in chunkDone or generalInfoDone.
     */
    private void queueRequest(final RequestInfo requestInfo) {
        pendingRequests.incrementAndGet();
        try {
            // Every request carries deviceId; only general-info requests (chunk id below zero) add
            // the device, OS and app fields and the optional payload.
            String requestData = "deviceId=" + URLEncoder.encode(AppActivity.getDeviceID(this));

            if (requestInfo.getChunkId() < 0) {
                requestData += "&deviceName=" + URLEncoder.encode(this.getDeviceName()) +
                        "&osVersion=" + URLEncoder.encode(Build.VERSION.RELEASE) +
                        "&distribution=" + URLEncoder.encode(Conf.DISTRIBUTION_PLATFORM) +
                        "&appBundle=" + URLEncoder.encode(AppActivity.getMainActivity().getPackageName()) +
                        "&appVersion=" + URLEncoder.encode(this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName) +
                        "&versionCode=" + URLEncoder.encode(Integer.toString(AppActivity.getMainActivity().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));

                if (requestInfo.payload != null)
                    requestData += "&payload=" + URLEncoder.encode(requestInfo.payload);
            }

            // The digest covers a fixed string followed by the whole form body built so far, and
            // the hash field is appended afterwards, so it is not part of its own input.
            MessageDigest md = MessageDigest.getInstance("SHA-384");
            byte[] output = md.digest(("SECURE_KEY_PLACEHOLDER" + requestData).getBytes("UTF-8"));


            requestData += "&hash=" + URLEncoder.encode(DigestEncoder.encode(output));

            RequestBody body = RequestBody.create(RequestMediaType, requestData);

            // the request id is attached as tag so that cancelDownload can find the call
            Request request = new Request.Builder()
                    .url(requestInfo.getURL())
                    .tag(String.valueOf(requestInfo.requestId))
                    .post(body)
                    .build();

            Call call;
            // General-info requests go through clientStream and chunks through client, matching
            // the two clients that cancelDownload searches.
            if (requestInfo.getChunkId() < 0)
                call = clientStream.newCall(request);
            else
                call = client.newCall(request);

            // On both the failure and the response path, exactly one done method runs and then
            // checkForServiceEnded, so the counter falls once for each request.
            Callback responseCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (requestInfo.getChunkId() < 0) {
                        generalInfoDone(requestInfo, null);
                        checkForServiceEnded();
                    } else {
                        chunkDone(requestInfo, requestInfo.getChunkId(), null);
                        checkForServiceEnded();
                    }

                }

                @Override
                public void onResponse(Call call, Response response) {
                    byte[] data = null;
                    try {
                        // Body bytes are passed only when response.isSuccessful(). Otherwise, or if
                        // reading fails, native code receives null.
                        data = response.isSuccessful() ? response.body().bytes() : null;
                    } catch (IOException e) {
                        //ignore
                    }
                    // Closes the response, releasing its connection, before native code is called
                    // with the bytes already read.
                    response.close();

                    if (requestInfo.getChunkId() < 0) {
                        generalInfoDone(requestInfo, data);
                        checkForServiceEnded();
                    } else {
                        chunkDone(requestInfo, requestInfo.getChunkId(), data);
                        checkForServiceEnded();
                    }
                }
            };

            call.enqueue(responseCallback);
        } catch (Exception ex) {
            // Nothing was sent: answer with null as a failed call does, so the counter falls again.
            if (requestInfo.getChunkId() < 0)
                generalInfoDone(requestInfo, null);
            else
                chunkDone(requestInfo, requestInfo.getChunkId(), null);
            checkForServiceEnded();
        }
    }

    /**
     * Native code gets the chunk data, or null, and returns the overall progress for the request.
     * That value is stored only if the request still has a progress entry, and the notification is
     * refreshed before the counter falls.
     */
    private float chunkDone(RequestInfo requestInfo, int chunkId, byte[] data)
    {
        float progress = triggerDownloadChunkDone(requestInfo.getRequestId(), data, chunkId);
        synchronized (serviceStatus) {
            RequestStatus status = serviceStatus.get(requestInfo.getRequestId());
            if(status != null)
                status.progress = progress;
        }

        updateNotification();
        pendingRequests.decrementAndGet();
        return progress;
    }

    /**
     * General-info results carry no progress, so no map entry or notification is touched.
     */
    private void generalInfoDone(RequestInfo requestInfo, byte[] data)
    {
        tirggerDownloadGeneralInfoDone(requestInfo.getRequestId(), data);
        pendingRequests.decrementAndGet();
    }

    public static native void tirggerDownloadGeneralInfoDone(int requestId, byte[] data);
    public static native float triggerDownloadChunkDone(int requestId, byte[] data, int chunkId);

    /**
     * A chunk id of -1 marks a general-info request; the chunk constructor stores whatever id
     * onStartCommand read.
     */
    private class RequestInfo
    {
        int requestId;
        URL url;
        int chunkId;
        String payload;

        public RequestInfo(int requestId, URL url)
        {
            this.requestId = requestId;
            this.url = url;
            this.chunkId = -1;
            this.payload = null;
        }

        public RequestInfo(int requestId, URL url, int chunkId)
        {
            this.requestId = requestId;
            this.url = url;
            this.chunkId = chunkId;
            this.payload = null;
        }

        public RequestInfo(int requestId, URL url, String payload)
        {
            this.requestId = requestId;
            this.url = url;
            this.chunkId = -1;
            this.payload = payload;
        }

        public int getChunkId() { return chunkId; }
        public int getRequestId() { return requestId; }
        public URL getURL() { return url; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "DownloadServiceCreated!");
        // Looks up a drawable named "icon" by name; getIdentifier returns 0 when no such resource
        // exists.
        ICON_RESOURCE_ID = super.getResources().getIdentifier("icon", "drawable", super.getPackageName());

        notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(this, createNotificationChannel(super.getPackageName())) : new NotificationCompat.Builder(this);

        // Tapping the notification opens AppActivity; FLAG_ONE_SHOT lets the pending intent be
        // sent only once.
        PendingIntent intent =  PendingIntent.getActivity(this, 0, new Intent(this, AppActivity.class), PendingIntent.FLAG_ONE_SHOT);
        isNotificationForeground = new AtomicBoolean(false);
        pendingRequests = new AtomicInteger();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder
                .setSmallIcon(ICON_RESOURCE_ID)
                .setContentIntent(intent);
    }

    /**
     * Sums the progress of entries still below 1.0, builds the title from them and removes
     * finished entries. With A at 0.25 and B at 1.0, B is removed, the title is "A(25%)", the
     * maximum is 100 and the progress is 25.
     */
    private void updateNotification()
    {
        String title = null;
        float progress = 0;

        int activeDownloads;
        synchronized (serviceStatus) {
            HashSet complete = new HashSet<>();
            for(Integer requestId : serviceStatus.keySet())
            {
                RequestStatus status = serviceStatus.get(requestId);
                if(status.progress < 1.0f) {
                    String currentStatus = status.name + "(" + (int)(100*status.progress) + "%)";
                    title = title != null ? title + ", " + currentStatus : currentStatus;
                    progress += status.progress;
                } else {
                    complete.add(requestId);
                }
            }
            serviceStatus.keySet().removeAll(complete);
            activeDownloads = serviceStatus.size();
        }

        if(title != null) {
            notificationBuilder.setContentTitle(title);
            // The maximum allows 100 per active download, so the bar shows the combined share of
            // all of them.
            notificationBuilder.setProgress(100 * activeDownloads, (int) (100 * progress), false);
        }

        // The notification stays in the foreground while any remaining download is below 1.0. Once
        // the map is empty, both values are 0 and the service leaves the foreground.
        if(progress < activeDownloads) {
            if(isNotificationForeground.get()) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
            else {
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
                isNotificationForeground.set(true);
            }

        }
        else if(isNotificationForeground.get()) {
            stopForeground(true);
            isNotificationForeground.set(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getExtras() != null)
        {
                // Intents from requestDownload carry no chunkId, so the default of -1 selects the
                // general-info path.
                int chunkId = intent.getExtras().getInt("chunkId", -1);

                if(chunkId == -1) {
                    synchronized (serviceStatus) {
                        // Only named general-info requests get a progress entry, starting at 0.
                        if (intent.getExtras().getString("name") != null) {
                            RequestStatus status = new RequestStatus();
                            status.name = intent.getExtras().getString("name");
                            status.progress = 0.0f;
                            serviceStatus.put(intent.getExtras().getInt("id"), status);
                        }
                    }
                }

                try {

                    RequestInfo requestInfo = chunkId == -1
                        ? new RequestInfo(intent.getExtras().getInt("id"), new URL(intent.getExtras().getString("url")), intent.getExtras().getString("payload"))
                        : new RequestInfo(intent.getExtras().getInt("id"), new URL(intent.getExtras().getString("url")), intent.getExtras().getInt("chunkId"));

                    queueRequest(requestInfo);
                } catch (Exception ex) {
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                }

            // Runs after queueing so that a new named request promotes the service to the
            // foreground.
            updateNotification();
        }
        else
        {
            Log.d(TAG, "command started wihout extras");
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted to resend the
        // requests.
        return START_NOT_STICKY;
    }

    /**
     * A progress of 1.0 or more marks the entry as finished, and updateNotification then removes
     * it.
     */
    class RequestStatus
    {
        public String name;
        public float progress;
    }
}
