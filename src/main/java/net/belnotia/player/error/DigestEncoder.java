package net.belnotia.player.error;

import android.util.Base64;

/**
 * Turns a digest into text for request fields: Base64 on one line.
 */
public class DigestEncoder
{

  public static String encode(byte[] digest)
  {
    return encode(digest, false);
  }

  /**
   * urlSafe picks the URL-safe alphabet ('-' and '_' for '+' and '/').
   */
  public static String encode(byte[] digest, boolean urlSafe)
  {
    return Base64.encodeToString(digest, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
  }

}
