/*
 * Hosts the native game as a Cocos2d-x activity and connects it to in-app billing, store links,
 * analytics and screenshot saving. purchaseInit builds the billing helper and caches the
 * owned-item inventory. purchase starts a flow whose listeners report back through the two native
 * callbacks, and onActivityResult hands the billing result to the helper. Purchase and inventory
 * details are posted on background threads by sendPurchaseDetailToServer. addImageToGallery keeps
 * a source path in a static field and, once write permission is present or granted, saveScreenshot
 * copies that file out to external storage.
 */
package net.belnotia.player;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.belnotia.player.billing.IabException;
import net.belnotia.player.billing.IabHelper;
import net.belnotia.player.billing.IabResult;
import net.belnotia.player.billing.Inventory;
import net.belnotia.player.billing.Purchase;
import net.belnotia.player.error.DigestEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "ELITOR-AppActivity";
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches on this value to
     * resume the screenshot copy.
     */
    private static final int WRITE_EXTERNAL_STORAGE = 120;
    static {
        // Loads the native library in the static initializer, before any instance exists, so the
        // native purchase callbacks are bound before a billing listener can call them.
        System.loadLibrary("elitor_core");
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
         // Keeps the display awake for as long as this activity's window is shown.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the storage request is handled here; any other request code gets nothing beyond
            // the superclass call.
            case WRITE_EXTERNAL_STORAGE: {
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                     Log.d(TAG,"GRANTED!");
                     // Copies whatever path fileSource holds at this moment; after
                     // requestPermission it is null, so a grant from that path copies nothing.
                     saveScreenshot();

                } else {
                    Log.d(TAG,"DENIED!");
                }
            }
        }

    }

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public AppActivity() {
        // PURCHASE_CODE is final and is set only here; onActivityResult compares against it to
        // route billing results to the helper.
        PURCHASE_CODE = 10301;
        mPurchaseHelperInitialized = false;
    }

    /*------------------------------------- In APP purchase -------------------------------------*/
    IabHelper mHelper;
    Inventory mInventory;
    /**
     * Becomes true only in the successful setup callback; until then purchase reports "Purchase
     * not inited yet" through the failure callback.
     */
    Boolean mPurchaseHelperInitialized;
    final int PURCHASE_CODE;


    void purchaseInit(String publicKey) {
        final PackageManager pm = getMainActivity().getPackageManager();
        String myPoolPkgName = "";
        // A store package is picked only when the fixed code equals one of the listed codes; when
        // none matches, the name stays empty and the setup below is skipped, leaving mHelper null.
        if ("CHB".equals("BAZ")) {
            myPoolPkgName = "com.farsitel.bazaar";
        }

        if ("CHB".equals("GPL")) {
            myPoolPkgName = "com.android.vending";
        }

        if ("CHB".equals("MYK")) {
            myPoolPkgName = "ir.mservices.market";
        }

        if ("CHB".equals("CHR")) {
            myPoolPkgName = "net.jhoobin.jhub.charkhune";
        }

        if (!myPoolPkgName.equals("")) {
             try {
                 // throws NameNotFoundException when the market app is not installed
                 if(!"CHB".equals("CHR"))
                     pm.getPackageInfo(myPoolPkgName, PackageManager.GET_ACTIVITIES);

                mHelper = new IabHelper(this, publicKey);
                mHelper.startSetup(new
                IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            triggerPurchaseFailure("error in setup");
                        } else {
                            mPurchaseHelperInitialized = true;
                            mHelper.enableDebugLogging(true);
                            try {
                                // The queried inventory is cached for hasPurchased; if the query
                                // throws, mInventory keeps its previous value and nothing is
                                // posted.
                                mInventory = mHelper.queryInventory(false, null);
                                // Owned SKUs are joined with " | " and URL-encoded, so owned items
                                // a and b give "allItems=a+%7C+b"; the post runs on its own thread
                                // because sendPurchaseDetailToServer does blocking network I/O.
                                Thread t = new Thread(new Runnable() {@Override public void run() {sendPurchaseDetailToServer("allItems=" + URLEncoder.encode(TextUtils.join(" | ", mInventory.getAllOwnedSkus())));}});
                                t.start();
                            } catch (IabException ex) {
                            }

                        }
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                // Shown when getPackageInfo finds no installed store package; no helper is created
                // in that case.
                Toast.makeText(getMainActivity(), "Please Install market first! (CHB)", Toast.LENGTH_SHORT).show();
                return;
            }
        }

    }
    void purchase(String SKU, boolean consume) {

        if (!mPurchaseHelperInitialized) {
            triggerPurchaseFailure("Purchase not inited yet");
        }

        if (mHelper != null) mHelper.launchPurchaseFlow(this, SKU, PURCHASE_CODE,
                new MyPurchaseFinishedListener(SKU, consume));
        else
            Log.d(TAG, "mHelper is Null.");
        // Dropping the cache makes the next hasPurchased call query again, so the new purchase is
        // reflected.
        mInventory = null;

    }

    class MyPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        String SKU;
        boolean consume;
        public MyPurchaseFinishedListener(String sku, boolean lconsume) {
            SKU = sku;
            consume = lconsume;
        }

        /**
         * On a matching SKU, a consumable's success is reported only after
         * MyConsumeFinishedListener sees the consume succeed, while a non-consumable reports
         * success at once.
         */
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            if (result.isFailure()) {
                triggerPurchaseFailure(result.getMessage());
                return;
            }
            else if (purchase.getSku().equals(SKU)) {
                // give user access to premium content and update the UI
                if (consume)
                mHelper.consumeAsync(purchase, new MyConsumeFinishedListener(SKU));
                else
                triggerPurchaseSuccess(purchase.getToken(), purchase.getSku());

                // The server post goes out for any matching purchase, before the outcome of any
                // consume is known; the consume flag is sent as the text "true" or "false".
                Thread t = new Thread(new Runnable() {@Override public void run() {
                            sendPurchaseDetailToServer(
                            "token=" + URLEncoder.encode(purchase.getToken())
                                    + "&sku=" + URLEncoder.encode(purchase.getSku())
                                    + "&consume=" + URLEncoder.encode(consume ? "true":"false")
                                    + "&itemType=" + URLEncoder.encode(purchase.getItemType())
                        ); }
        });
                t.start();
            } else {
                // A completed purchase whose SKU differs from the one requested is reported as a
                // failure.
                triggerPurchaseFailure("bad order resuly");
            }

        }
    }

    class MyConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

        String SKU;
        public MyConsumeFinishedListener(String sku) {
            SKU = sku;
        }

        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            // Either a failed consume or a SKU different from the one purchased counts as failure.
            if (!result.isSuccess() || !purchase.getSku().equals(SKU)) {
                triggerPurchaseFailure("bad consume resuly");
            } else {
                triggerPurchaseSuccess(purchase.getToken(), purchase.getSku());
            }
        }
    }



    /**
     * Native callbacks that deliver purchase outcomes to the game code loaded from elitor_core.
     */
    public static native void triggerPurchaseSuccess(String token, String sku);
    public static native void triggerPurchaseFailure(String message);

    /*------------------------------ End of In APP purchase ------------------------------------*/


    public static AppActivity getMainActivity() {
        // The cast assumes the Cocos2d-x context is this activity.
        return (AppActivity)getContext();
    }

    public static void storeAction(int type) {
        storeAction(type, getContext().getPackageName());
    }

    /**
     * RATE uses ACTION_EDIT and every other type uses ACTION_VIEW; DEVELOPER opens a collection
     * URI with pkname as the author id, and every other type opens the details page for pkname.
     * Because the intent is bound to a single package, startActivity throws
     * ActivityNotFoundException when that package is absent.
     */
    public static void storeAction(int type, String pkname) {
        Intent marketIntent;
        if (type == Conf.STORE_ACTION_RATE)
            marketIntent = new Intent (Intent.ACTION_EDIT);
        else
            marketIntent = new Intent (Intent.ACTION_VIEW);

        if (type == Conf.STORE_ACTION_DEVELOPER)
        {
            marketIntent.setData(Uri.parse("bazaar://collection?slug=by_author&aid="+pkname));
        }
        else
            marketIntent.setData(Uri.parse("bazaar://details?id="+pkname));

        marketIntent.setPackage("com.farsitel.bazaar");
        getContext().startActivity(marketIntent);
    }

    /**
     * Returns "and-" plus the encoded SHA-384 of the ANDROID_ID, so the same device always gives
     * the same value; null is returned only when SHA-384 is unavailable.
     */
    public static String getDeviceID(Context context) {
        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            MessageDigest digest = MessageDigest.getInstance("SHA-384");
            byte[] hash = digest.digest(android_id.getBytes());
            return "and-" + DigestEncoder.encode(hash, true);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getStaticPackageName()
    {
        return getMainActivity().getPackageName();
    }

    /**
     * Blocking network call that must run off the UI thread; it adds device and app fields and a
     * hash to params, POSTs them form-encoded, and logs the response. It returns nothing, and
     * every error is caught and logged.
     */
    public static void sendPurchaseDetailToServer(String params)
    {
        HttpURLConnection con = null;


        try {
            URL url = new URL("https://www.studio.example/purchasedetail.php");
            Log.i(TAG, "Server URL:" + url.toString());

            con = (HttpURLConnection) url
                    .openConnection();



            params += "&deviceId=" + URLEncoder.encode(AppActivity.getDeviceID(getMainActivity()));
            params += "&deviceName=" + URLEncoder.encode(Build.MODEL);
            params += "&osVersion=" + URLEncoder.encode(Build.VERSION.RELEASE);
            params += "&distribution=" + URLEncoder.encode(Conf.DISTRIBUTION_PLATFORM);
             params += "&appBundle=" + URLEncoder.encode( getMainActivity().getPackageName());
             String currentVersion = getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), 0).versionName;

             params += "&appVersion=" + URLEncoder.encode( currentVersion);
              params += "&versionCode=" + URLEncoder.encode( Integer.toString(getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), 0).versionCode));


            MessageDigest digest = MessageDigest.getInstance("SHA-384");
            // The hash covers a fixed key string followed by every field appended so far, so a
            // receiver holding the same key can recompute it over everything before "&hash".
            byte[] hash = digest.digest(("YOUR_SECRET_KEY" + params).getBytes("UTF-8"));
            params += "&hash=" + URLEncoder.encode(DigestEncoder.encode(hash));



            byte[] postData= params.getBytes("UTF-8");
            int postDataLength = postData.length;

            con.setDoOutput( true );
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty( "charset", "utf-8");
            con.setUseCaches( false );
            // The fixed length must equal the byte count actually written; postData is the UTF-8
            // form of params, so multi-byte characters are counted correctly.
            con.setFixedLengthStreamingMode(postDataLength);

            DataOutputStream wr = new DataOutputStream( con.getOutputStream());
            wr.write( postData );

            //Get Response
            StringBuilder response = new StringBuilder();

            // Each byte is cast to a char on its own, so a response containing non-ASCII UTF-8
            // text is logged garbled, not decoded.
            InputStream in = new BufferedInputStream(con.getInputStream());

            int c;

            while ((c = in.read()) != -1) {
                response.append((char)c);
            }

            Log.i(TAG, "POST complete");
            Log.i(TAG, "Server repsond: " + response.toString());


        } catch (Exception e) {
            // Any failure, including the network, package lookup or encoding, ends up here and is
            // only logged.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.i(TAG, "POST error: " + errors.toString());


        } finally {
            if (con != null) {
                // Runs on both success and failure so the connection is always released.
                con.disconnect();
            }
        }
    }


    /**
     * Returns 1 if SKU is owned, -1 if not, and 0 if the inventory query throws; the inventory is
     * queried only when the cache is empty, and a fresh query also posts the owned SKU list.
     */
    int hasPurchased(String SKU) {
        try {
            if(mInventory == null) {
                mInventory = mHelper.queryInventory(false, null);
                Thread t = new Thread(new Runnable() {@Override public void run() {sendPurchaseDetailToServer("allItems=" + URLEncoder.encode(TextUtils.join(" | ", mInventory.getAllOwnedSkus())));}});
                t.start();
            }
        } catch (IabException ex) {
            return 0;
        }
        return (mInventory.hasPurchase(SKU)) ? 1 : -1;
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing helper and clears the field, so later null checks on mHelper skip
        // it.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode == PURCHASE_CODE) {
            // Results with the purchase request code go to the helper so it can finish the flow
            // and call MyPurchaseFinishedListener; every other result goes to the superclass.
            mHelper.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    public static void reportPageEntry(String name) {
            AppActivity app = getMainActivity();
            Bundle params = new Bundle();
            params.putString("page_name", name);
            // Logs a "change_page" analytics event carrying the page name under "page_name".
            app.mFirebaseAnalytics.logEvent("change_page", params);

    }


    /**
     * Copies src into a folder on external storage named after the app_name string, writing it as
     * filename, and returns true on success or false on any exception.
     */
    private static boolean copyFileToInternal(final String src,final String filename)
    {
        try
        {
            File root = new File(src);
            FileInputStream fileInputStream = new FileInputStream(root);
            byte[] buffer = new byte[1024];


                Resources appR = getContext().getResources();
                CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", getContext().getPackageName()));
                // For an app_name of "Game", the folder is the external storage root followed by
                // "/Game/"; mkdirs creates it if needed.
                String newDir = Environment.getExternalStorageDirectory() + "/" + txt.toString()+ "/";
                File f = new File(newDir);
                f.mkdirs();

              Log.d(TAG, "ScreenShot path:" +newDir +"  " +filename);
                 File dst = new File(newDir,filename);
                OutputStream output = new FileOutputStream(dst.getAbsolutePath());
                int count;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // count bytes actually read.
                while ((count = fileInputStream.read(buffer)) > 0)
                {
                    output.write(buffer, 0, count);
                }

            output.flush();
            //close the streams
            output.close();
            fileInputStream.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always returns true, which only means the save was started. When permission is missing, the
     * copy waits for onRequestPermissionsResult, which reads the path stored in fileSource.
     */
    public static final boolean addImageToGallery(final String source)
    {
        fileSource = source;

        // Runtime permission checks apply only above API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            //runtime permissions exist from Android 6 on
            //if we need to request the permission
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            boolean permGranted  = ContextCompat.checkSelfPermission(getContext(), perms[0])
                    == PackageManager.PERMISSION_GRANTED;
            if (!
                permGranted) {

                getMainActivity().requestPermissions(perms, WRITE_EXTERNAL_STORAGE);

                return true;

            }
        }

        saveScreenshot();

       return  true;

    }

    /**
     * Shared by addImageToGallery, requestPermission and saveScreenshot; it carries the pending
     * source path across the asynchronous permission prompt.
     */
    private static String fileSource;

    /**
     * Asks for write permission without queuing a file by clearing fileSource; any exception is
     * swallowed.
     */
    void requestPermission()
    {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                //runtime permissions exist from Android 6 on
                //if we need to request the permission
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                boolean permGranted = ContextCompat.checkSelfPermission(getContext(), perms[0])
                        == PackageManager.PERMISSION_GRANTED;
                if (!
                        permGranted) {
                    fileSource = null;
                    getMainActivity().requestPermissions(perms, WRITE_EXTERNAL_STORAGE);

                }
            }
        } catch (Exception ex)
        {

        }
    }

    /**
     * Names the copy "Screenshot_" plus the current time in yyyyMMdd_HHmmss format plus ".png",
     * and deletes the source only when the copy returns true, so a failed copy keeps the original.
     */
    private static void saveScreenshot() {


        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = df.format(c.getTime());

        try {
            if (fileSource != null)
            {
                File file = new File(fileSource);
                if (copyFileToInternal(fileSource,"Screenshot_"+formattedDate+".png"))
                    file.delete();
            }
        } catch (Exception e) {

            return;
        }


    }


    static String GetCacheDirectory()
    {
        // Path of the app's internal cache directory, passed back to the native side as a string.
        return getContext().getCacheDir().getPath();
    }

}
