/*
 * Drives in-app billing over a bound market service. startSetup binds the service and stores its
 * interface in mService; queryInventory, launchPurchaseFlow and consumeAsync then call it, so they
 * need setup to have reported success first. A purchase runs in two halves: launchPurchaseFlow
 * stores the request code and listener, and handleActivityResult, called from the activity's
 * result callback, matches the code, clears the listener and reports once. Owned purchases and
 * newly bought ones both pass verifyPurchase before a Purchase is built from their JSON. dispose
 * unbinds the service and drops it along with any pending listener.
 */
package net.belnotia.player.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Runs in-app purchases through the market's billing service (Bazaar, version 3 of its API): setup,
 * owned purchases, the buy flow and consumption. A purchase whose signature does not verify against
 * the app's public key is refused.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are the market's own. The negative codes come from the helper, for failures on
     * this side of the call such as a RemoteException, a bad signature or a cancelled screen.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    /**
     * Every service call and every Purchase built here uses this one item type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    private boolean mDebugLog;
    /**
     * Set only in onServiceConnected, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * These two fields hold the pending purchase, written by launchPurchaseFlow. A non-null
     * mPurchaseListener means a buy-screen result is awaited. Only one purchase can be pending,
     * because a second launch overwrites both fields.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the binding is not tied to any one activity.
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }

    /**
     * Binds the market's billing service; the listener hears whether in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Binding is asynchronous, so the listener hears nothing from startSetup itself unless
        // bindService refuses at once. The answer comes from onServiceConnected.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // A RemoteException becomes the helper's own code, so the setup listener gets
                    // a result either way.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "In-app billing not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect mService is null again, and no listener is told.
                mService = null;
            }
        };
        // The action and the market package are both named explicitly. bindService returns false
        // when no matching service can be bound.
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        intent.setPackage("com.farsitel.bazaar");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Clearing mServiceConn keeps dispose from unbinding a connection that was never made.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Can run more than once: a second call finds mServiceConn null and only clears the fields.
     */
    public void dispose() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Reads the purchases the user owns, page by page. Sku details are not asked for: nothing here
     * reads them.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        String continuationToken = null;
        try {
            do {
                // Paging starts with a null token. Each reply may carry INAPP_CONTINUATION_TOKEN,
                // and the loop ends when that token is null or empty. For example, owned items
                // split over two pages take two calls, the second passing the first reply's token.
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error querying owned items");
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are paired by index. A purchase that fails
                // verification is only logged and never reaches the Inventory.
                for (int i = 0; i < purchases.size(); i++) {
                    if (verifyPurchase(purchases.get(i), signatures.get(i)))
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchases.get(i)));
                    else
                        logDebug("Purchase signature verification failed: " + purchases.get(i));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            // IabException keeps only the message, which IabResult builds with the code appended,
            // e.g. "Remote exception while querying owned items (response: -1001)".
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad purchase data while querying owned items");
        }
        return inventory;
    }

    /**
     * Starts the market's buy screen for sku; its result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // The empty string is the developer payload.
            Bundle buyIntent = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntent.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // The code and listener are stored before the screen starts, because its result can
            // only be matched against them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            logDebug("Launching buy intent for " + sku);
            // With an empty fill-in intent and zero flags, the pending intent is sent exactly as
            // the market built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // Clearing the stored listener means a later stray result is ignored. The caller's
            // listener gets the failure here instead.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send buy intent"), null);
        }
    }

    /**
     * Reads the buy screen's result and tells the purchase flow's listener; false when the result
     * is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is read once and cleared before any report, so each launched purchase is
        // reported at most once, even if the listener starts another flow.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Returns false for another request code, or when no purchase is pending, so the caller
        // can handle the result elsewhere.
        if (requestCode != mRequestCode || listener == null) return false;
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
            return true;
        }
        // Missing data counts as a bad response, but a missing RESPONSE_CODE extra counts as
        // success. For example, RESULT_OK with data that has no code goes on to signature
        // verification.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Any result code other than OK or CANCELED, or a non-zero market code, is reported with
        // response as the failure code.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Null purchase data or a null signature fails verification, so the listener gets
        // VERIFICATION_FAILED.
        if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            return true;
        }
        try {
            // The Purchase constructor throws JSONException when the data has no productId. The
            // listener then gets BAD_RESPONSE and a null purchase.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(ITEM_TYPE_INAPP, purchaseData));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
        }
        return true;
    }

    /**
     * Consumes the purchase on a worker thread and tells the listener on the calling thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The Handler is created on the calling thread, which must therefore have a Looper. The
        // consume result is posted back to that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The blocking service call runs on the new thread, and the purchase is named
                    // by its token.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * True when signature is the market's SHA1withRSA signature of purchaseData under the public key.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) return false;
        try {
            // The Base64 X.509 public key is decoded again on every call.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
