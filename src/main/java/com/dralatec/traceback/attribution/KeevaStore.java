/*
 * Wraps a Keeva store so callers count, read, page, write and delete entries through its
 * non-encrypted-key methods. putWithTimestamp and isExpired build the same companion key from the
 * caller's key: the first writes the current calendar time there, and the second reads it back. An
 * entry counts as expired when that timestamp is missing or at least maxAge old.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

public final class KeevaStore {

  private static long decodeKey = 7588394164042913887L;

  private Keeva keeva;

  public KeevaStore(Context context, String gatherAppId, String keevaSecretKey) {
    // The OR-assignment can only switch Keeva debug logging on, never off if it was already
    // enabled.
    KeevaConfig.logDebug |= LogUtils.logDebug;
    keeva = new Keeva(context, gatherAppId, keevaSecretKey);
  }

  public int countForQuery(String key) {
    return keeva.countForNonEncryptedQuery(key);
  }

  public HashMap<String, String> getForQuery(String key) {
    return keeva.getForNonEncryptedQuery(key);
  }

  public HashMap<String, String> getForQueryPage(String key, int page) {
    return keeva.getForNonEncryptedQuery(key, page);
  }

  public String getValue(String key) {
    return keeva.getForNonEncryptedKey(key);
  }

  public void removeKey(String key) {
    keeva.removeForNonEncryptedKey(key);
  }

  public void putValue(String key, String value) {
    keeva.putForNonEncryptedKey(key, value);
  }

  public void putWithTimestamp(String key, String value) {
    keeva.putForNonEncryptedKey(key, value);
    key = key + decode("").intern();
    value = Long.toString(TraceUtils.getCalendarTime());
    keeva.putForNonEncryptedKey(key, value);
  }

  /**
   * maxAge uses the same units as TraceUtils.getCalendarTime; e.g. stored 1000, now 1500, maxAge
   * 500 gives a difference of 500, so it is expired.
   */
  public boolean isExpired(String key, long maxAge) {
    key = key + decode("").intern();
    String timestamp = keeva.getForNonEncryptedKey(key);

    if (timestamp != null) {
      // A stored timestamp that is not a number makes parseLong throw NumberFormatException.
      long time = Long.parseLong(timestamp);
      long currTime = TraceUtils.getCalendarTime();
      long timeDiff = currTime - time;
      if (timeDiff >= maxAge) {
        return true;
      }
    }
    else {
      // A missing timestamp, such as for a value written with putValue instead of
      // putWithTimestamp, counts as expired.
      return true;
    }

    return false;
  }

  // The first char is a seed; every following char is XORed with its index times the seed and a fixed key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    char seed = chars[0];
    char[] result = new char[chars.length - 1];
    for (int i = 1; i < chars.length; i++) {
      result[i - 1] = (char) (chars[i] ^ i * seed ^ decodeKey);
    }
    return new String(result);
  }
}
