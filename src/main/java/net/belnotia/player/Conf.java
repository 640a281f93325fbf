/*
 * Holds constant server endpoint URLs, string keys and integer codes shared across the app.
 * BackgroundDownloadService sends DISTRIBUTION_PLATFORM as the distribution field of its
 * general-info requests.
 */
package net.belnotia.player;

final public class Conf {
    final public static String SERVER_REGISTRATION_URL = "https://www.media-hub.example/gcm_in.php";
    final public static String SERVER_GET_MESSAGES_URL = "https://www.media-hub.example/getmessage.php";
    final public static String SERVER_PurchaseDetail_URL = "https://www.media-hub.example/purchasedetail.php";
    
    final public static String SENT_TOKEN_TO_SERVER = "TOKEN_SENT";
    final public static String LAST_MESSAGE_RECIEVED = "LAST_MESSAGE_RECIEVED";
    final public static String DISTRIBUTION_PLATFORM = "CHB";

    /**
     * Three distinct integer codes, numbered 1 to 3.
     */
    final public static int STORE_ACTION_APP =1;
    final public static int STORE_ACTION_RATE =2;
    final public static int STORE_ACTION_DEVELOPER =3;

}
