/*
 * Gathers helpers shared by the attribution code. Objects reach local-broadcast listeners by being
 * parked in a shared map under random keys (storePending). Each key carries a countdown copied
 * from the number of receivers registered for its filter, so each receiver that consumes the key
 * lowers the count and the last one frees the object. Other helpers pull query values, hosts and
 * identifiers out of nested, repeatedly percent-encoded URLs, build an HMAC signature over a
 * response, and decrypt AES data. The rest find fields by reflection so that existing view and
 * media listeners can be read and replaced by chained wrappers, with the shared maps and
 * reflection caches touched under the class lock.
 */
package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.VideoView;
import android.support.v4.content.LocalBroadcastManager;

import com.dralatec.keeva.Base64;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared utilities: local broadcast events, URL parsing, signatures and reflective field access.
 */
public class TraceUtils {

    /**
     * Builds a receiver for eventFilter, hands it to the event so it can be unregistered later,
     * registers it with the local broadcast manager, and raises the per-filter receiver count.
     * storePending copies that count into each new key's countdown, so receivers should be
     * registered before objects are stored for them; a key stored earlier keeps the older, smaller
     * count.
     */
    public static void registerReceiver(final Context context, final String eventFilter, final LocalEvent event) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            // stringKey and stringTable feed decodeString below, which builds this receiver's log
            // and separator strings.
            private final long stringKey = -930754672697099897L;
            private final char[] stringTable = {};

            @Override
            public final void onReceive(Context context, Intent intent) {
                // sep joins a filter and a pending key into receiverKeys entries, and also splits
                // eventFilter into its short name in the error path.
                String sep = decodeString(73, 1, '\0').intern();
                String TAG = decodeString(0, 21, '\u5ffa').intern();
                LogUtils.LogDebug(TAG, decodeString(21, 15, '\ued31').intern() + intent.getAction()
                        + decodeString(36, 13, '\u3497').intern() + intent.getExtras());
                // extras starts as an empty object, so onEvent still gets a non-null object when
                // the intent has no data extra or the extra fails to parse.
                JSONObject extras = new JSONObject();
                List<String> keyList = new ArrayList<String>();
                List<Object> objects = new ArrayList<Object>();
                try {
                    String jsonString = intent.getStringExtra(EventKeys.DATA_EXTRA);
                    if (jsonString != null) {
                        extras = new JSONObject(jsonString);
                    }

                    // Argument keys are read as ARG_PREFIX followed by 0, 1, 2 and so on until the
                    // first missing index, so a gap ends the list. A key with no stored object
                    // yields null in its slot, which keeps the objects array aligned with the
                    // argument indices.
                    for (int i = 0; ; i++) {
                        String key = intent.getStringExtra(EventKeys.ARG_PREFIX + i);
                        if (key == null) {
                            break;
                        } else {
                            keyList.add(key);
                            Object obj = getPending(key);
                            objects.add(obj);
                            LogUtils.LogDebug(TAG, decodeString(49, 13, '\uaa01').intern() + obj
                                    + decodeString(62, 11, '\0').intern() + key);
                        }
                    }

                    // Clean pending objects map!
                    synchronized (TraceUtils.class) {
                        // Each consumed key's countdown is lowered by one. When the count is
                        // missing or already 1, this is the last expected receiver, so the object
                        // and its countdown are both dropped. Example: with three receivers
                        // registered when the key was stored, deliveries move the count from 3 to
                        // 2 to 1, and the third receiver removes the object.
                        for (String key : keyList) {
                            Integer count = receiverKeys.get(intent.getAction() + sep + key);
                            if (count == null || count == 1) {
                                pendingObjects.remove(key);
                                receiverKeys.remove(eventFilter + sep + key);
                            } else {
                                receiverKeys.put(eventFilter + sep + key, count - 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Only the data-extra parse can throw JSONException, and it runs before any
                    // argument is read. On failure onEvent still runs, with an empty object and no
                    // arguments, and no countdown is touched.
                    LogUtils.LogError(TAG, decodeString(74, 39, '\0').intern() + eventFilter);
                    LogUtils.LogError(TAG, decodeString(113, 8, '\0').intern() + e.getLocalizedMessage());
                }
                try {
                    // Any Throwable from the listener is caught here, so a failing handler cannot
                    // escape onReceive. It is logged with its stack through TraceLogger and again
                    // through LogUtils.
                    event.onEvent(extras, objects.toArray());
                } catch (Throwable e) {
                    try {
                        // The short name drops everything up to and including the first separator.
                        // Example: "abc" + sep + "click" becomes "click"; a filter without the
                        // separator is used whole.
                        String shortEventFilter = eventFilter;
                        if (shortEventFilter.contains(sep)) {
                            shortEventFilter = shortEventFilter.substring(shortEventFilter.indexOf(sep) + 1);
                        }
                        TraceLogger.logWithStack(TAG, decodeString(121, 21, '\0').intern() + eventFilter,
                                decodeString(142, 6, '\0').intern() + shortEventFilter
                                        + decodeString(148, 1, '\0').intern(), e);
                        LogUtils.LogError(TAG, decodeString(121, 21, '\0').intern() + shortEventFilter);
                        LogUtils.LogError(TAG, decodeString(149, 8, '\0').intern(), e);
                    } catch (Exception ignored) {
                    }

                }
            }

            // Each output char is the table char XORed with i times stringKey and with key, and
            // the char cast keeps only the low 16 bits. offset plus length must stay within
            // stringTable.
            private String decodeString(int offset, int length, char key) {
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    chars[i] = (char) (stringTable[offset + i] ^ i * stringKey ^ key);
                }
                return new String(chars);
            }
        };

        // The event stores both the receiver and the filter; unregisterReceiver reads them back
        // from it.
        event.setBroadcastReceiver(receiver, eventFilter);

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(eventFilter));
        // receiverCounts holds the number of live receivers per filter; a filter's first
        // registration starts it at 1.
        synchronized (TraceUtils.class) {
            Integer prev = receiverCounts.get(eventFilter);
            if (prev == null) {
                prev = 0;
            }
            receiverCounts.put(eventFilter, prev + 1);
        }
    }

    /**
     * Undoes registerReceiver for the same event: it unregisters the stored receiver and lowers
     * that filter's count. Precondition: the event went through registerReceiver first; otherwise
     * there is no stored receiver or count to use.
     */
    public static void unregisterReceiver(Context context, LocalEvent event) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(event.getBroadcastReceiver());
        synchronized (TraceUtils.class) {
            receiverCounts.put(event.getEventFilter(), receiverCounts.get(event.getEventFilter()) - 1);
        }
    }

    /**
     * Synchronized on the class, the same lock that guards the countdown cleanup in onReceive and
     * the count updates.
     */
    private static synchronized Object getPending(String key) {
        if (key != null) {
            return pendingObjects.get(key);
        } else {
            return null;
        }
    }

    /**
     * The returned key is meant to be sent as one of the ARG_PREFIX extras. Its countdown is the
     * number of receivers registered for eventFilter at this moment. When none are registered the
     * countdown is null, which onReceive treats like 1, freeing the object on the first delivery.
     */
    public static synchronized String storePending(Object object, String eventFilter) {
        // Keeps the object under a fresh key along with the number of receivers registered for the filter
        String key = UUID.randomUUID().toString();
        pendingObjects.put(key, object);
        receiverKeys.put(eventFilter + decode(0, 1, '\0').intern() + key, receiverCounts.get(eventFilter));
        return key;
    }

    @TargetApi(3)
    public static void executeTask(AsyncTask<Object, Object, Object> task, Object... args) {
        // On API 11 and later the task goes to the thread-pool executor, so it runs alongside
        // other tasks rather than queuing on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        } else {
            task.execute(args);
        }
    }

    /**
     * Swaps one fixed substring for another before parsing, then reads the parameter with
     * UrlQuerySanitizer. A missing parameter and any exception, including a null url, both yield
     * null.
     */
    public static String getQueryParameter(String url, String arg) {
        try {
            String filtered = url.replace(decode(1, 5, '\u4f62').intern(), decode(6, 1, '\0').intern());
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(filtered);
            if (sanitizer.hasParameter(arg)) {
                return sanitizer.getValue(arg);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns each piece after an occurrence of delimiter, with the delimiter put back in front
     * and the piece cut at the first match of a fixed pattern. Text before the first delimiter is
     * dropped, and delimiter is treated as a regex by split. Example: "xKEY1KEY2" with delimiter
     * "KEY" gives ["KEY1", "KEY2"] when neither piece contains the cut pattern. On an exception
     * such as an invalid regex, the pieces gathered so far are returned after the error is logged.
     */
    public static List<String> splitWithDelimiter(String original, String delimiter) {
        List<String> strings = new ArrayList<String>();
        try {
            String[] tmp = original.split(delimiter);
            for (int i = 1; i < tmp.length; i++) {
                strings.add(delimiter + tmp[i].split(decode(7, 5, '\ue45c').intern())[0]);
            }
        } catch (Exception e) {
            TraceLogger.logError(decode(12, 21, '\u3a5d').intern(),
                    decode(33, 14, '\u164d').intern() + delimiter +
                            decode(47, 15, '\u6307').intern(),
                    e, false);
        }
        return strings;
    }

    /**
     * The text after the first marker is split into parts, and each part is split again. The
     * second piece of each part is URL-decoded, and the first decoded value that starts with
     * either of two prefixes is unwrapped again recursively, so a link nested in another link's
     * parameter yields the innermost one. If nothing qualifies, or any step throws, the url comes
     * back unchanged.
     */
    private static String unwrapUrl(String url) {
        if (!url.contains(decode(62, 1, '\u1902').intern())) {
            return url;
        }
        try {
            String params = url.substring(url.indexOf(decode(62, 1, '\u1902').intern()) + 1);
            String[] values = params.split(decode(6, 1, '\0').intern());
            for (String value : values) {
                String[] tmp = value.split(decode(63, 1, '\u843e').intern());
                if (tmp.length > 1) {
                    String decoded = URLDecoder.decode(tmp[1], decode(64, 5, '\u0c26').intern());
                    if (decoded.startsWith(decode(69, 7, '\0').intern())
                            || decoded.startsWith(decode(76, 8, '\uc132').intern())) {
                        return unwrapUrl(decoded);
                    }
                }
            }
            return url;
        } catch (Exception e) {
            TraceLogger.logError(decode(12, 21, '\u3a5d').intern(),
                    decode(84, 29, '\u057d').intern() + url,
                    e, false);
            return url;
        }
    }


    /**
     * Compares strings according to android notation.
     *
     * @param str1 string to compare
     * @param str2 string to compare
     * @return positive if first value is higher, negative if second value is higher, zero if the same.
     */
    public static int compareVersions(String str1, String str2) {
        // Both strings have one pattern stripped and are then split on another, so the comparison
        // works on the remaining pieces.
        String[] vals1 = str1.replaceAll(decode(113, 7, '\0').intern(), "").split(decode(120, 2, '\0').intern());
        String[] vals2 = str2.replaceAll(decode(113, 7, '\0').intern(), "").split(decode(120, 2, '\0').intern());
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // Pieces are compared as integers, so "10" ranks above "9". A non-numeric piece at
            // this position throws NumberFormatException to the caller.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // When one piece list is a prefix of the other, the longer one ranks higher. Example:
            // [1, 2] against [1, 2, 0] gives -1, so a trailing zero piece is not treated as equal.
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Wall-clock milliseconds, which can jump when the device time is changed.
     */
    public static long getCalendarTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Milliseconds since boot, including deep sleep; this clock only moves forward, so it suits
     * measuring intervals.
     */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Removes in place the seven default keys plus the two ignored keys. getDefaultKeys returns a
     * new list on each call, so adding to it here does not change what other callers get.
     */
    public static void removeIgnoredKeys(JSONObject data) {
        List<String> defaultKeys = getDefaultKeys();
        defaultKeys.add(EventKeys.IGNORED_KEY_1);
        defaultKeys.add(EventKeys.IGNORED_KEY_2);
        for (String key : defaultKeys) {
            data.remove(key);
        }
    }

    /**
     * Copies the same nine keys into a new object and leaves data unchanged. opt returns null for
     * an absent key, and org.json's put with a null value stores nothing, so only keys present in
     * data appear in the result.
     */
    public static JSONObject extractIgnoredKeys(JSONObject data) {
        List<String> defaultKeys = getDefaultKeys();
        defaultKeys.add(EventKeys.IGNORED_KEY_1);
        defaultKeys.add(EventKeys.IGNORED_KEY_2);

        JSONObject ignoredKeysDataObj = new JSONObject();

        for (String key : defaultKeys) {
            try {
                ignoredKeysDataObj.put(key, data.opt(key));
            } catch (JSONException ignored) {
            }
        }

        return ignoredKeysDataObj;
    }

    /**
     * True as soon as any of the seven default keys holds a non-empty string; the two ignored keys
     * are not checked. optString gives an empty string for a missing key, so missing keys count as
     * empty.
     */
    public static boolean hasNonEmptyField(JSONObject data) {
        List<String> defaultKeys = getDefaultKeys();
        boolean nonEmpty = false;
        for (String key : defaultKeys) {
            if (!TextUtils.isEmpty(data.optString(key))) {
                nonEmpty = true;
                break;
            }
        }
        return nonEmpty;
    }

    /**
     * Returns a fresh, mutable list each time, which lets callers append to it safely.
     */
    private static List<String> getDefaultKeys() {
        List<String> defaultKeys = new ArrayList<String>();
        defaultKeys.add(EventKeys.DEFAULT_KEY_1);
        defaultKeys.add(EventKeys.DEFAULT_KEY_2);
        defaultKeys.add(EventKeys.DEFAULT_KEY_3);
        defaultKeys.add(EventKeys.DEFAULT_KEY_4);
        defaultKeys.add(EventKeys.DEFAULT_KEY_5);
        defaultKeys.add(EventKeys.DEFAULT_KEY_6);
        defaultKeys.add(EventKeys.DEFAULT_KEY_7);
        return defaultKeys;
    }

    /**
     * The preferences file name comes from the class string table and is opened in private mode.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                decode(122, 16, '\0').intern(),
                Context.MODE_PRIVATE
        );
    }

    /**
     * Builds an HMAC key from fixed slices of two strings. The left string is an empty head plus
     * keyChars; the right string is signingKeyPrefix plus EncodedStrings.getFallback(). Slice
     * positions come from indices, several of them read indirectly, as with indices[indices[3]].
     * Any exception, including a slice out of range, is logged and the method returns null.
     */
    public static String computeSignature(String rawResponse) {
        int[] indices = {};
        char[] keyChars = {};
        decode(138, 6, '\ud0e2').intern();
        for (int i = 0; i < 21; i++) {
            if (keyChars[i] % 2 == 0) {
                decode(144, 7, '\0').intern();
                break;
            }
        }
        String payload = new String(keyChars);
        for (int i = 0; i < 21; i++) {
            if (keyChars[i] % 3 == 0) {
                decode(151, 7, '\0').intern();
                break;
            }
        }

        String fallback = EncodedStrings.getFallback();
        String prefix = signingKeyPrefix;
        String head = new String(new char[]{});
        String left = head + payload;
        String right = prefix + fallback;

        // The HMAC key is assembled from slices of both strings
        StringBuilder keyBuilder = new StringBuilder()
                .append(left.substring(indices[indices[3]], indices[indices[3]] + indices[2]))
                .append(left.substring(indices[indices[14]], indices[indices[14]] + indices[indices[16]]))
                .append(left.substring(indices[5] + indices[indices[17]], indices[5] + indices[indices[17]] + 4))
                .append(left.substring(indices[indices[13]], indices[indices[13]] + indices[2]))
                .append(left.substring(indices[indices[4]], indices[indices[4]] + indices[10]))
                .append(decode(158, 1, '\uf63b').intern())
                .append(right.substring(indices[7] - (indices[5] + indices[indices[17]]),
                        indices[7] - (indices[5] + indices[indices[17]]) + indices[2] - indices[1]))
                .append(right.substring(indices[indices[7] - 2], indices[indices[7] - 2] + indices[6] - indices[5]))
                .append(right.substring(indices[indices[7] - 2] << 1,
                        (indices[indices[7] - 2] << 1) + indices[16] - indices[13]))
                .append(right.substring(indices[12] - (indices[7] - 2), indices[12] - (indices[7] - 2) + 1));
        // The last slice starts at indices[12] - (indices[7] - indices[6] / 2) - 2, where the
        // division is integer division, and it runs for indices[2] chars.
        int start = indices[12] - (indices[7] - indices[6] / 2) - 2;
        String key = keyBuilder.append(right.substring(start, indices[2] + start)).toString();

        String signature;
        try {
            Mac mac = Mac.getInstance(new String(new char[]{}));
            mac.init(new SecretKeySpec(key.getBytes(decode(64, 5, '\u0c26').intern()), mac.getAlgorithm()));
            // The response has two patterns stripped before its bytes are MACed, and the raw MAC
            // is then Base64-encoded into the returned signature.
            signature =
                    Base64.encode(
                            mac.doFinal(
                                    rawResponse.replaceAll(
                                            decode(159, 1, '\uf345').intern(),
                                            ""
                                    ).replaceAll(
                                            decode(160, 1, '\0').intern(),
                                            ""
                                    ).getBytes(
                                            decode(64, 5, '\u0c26').intern()
                                    )
                            )
                    );
        } catch (Exception e) {
            LogUtils.LogError(decode(12, 21, '\u3a5d').intern(),
                    decode(161, 7, '\0').intern() + e.getLocalizedMessage());
            signature = null;
        }
        return signature;
    }



    /**
     * decodeTable is filled by the static block below, and decode reads slices of it.
     */
    private static char[] decodeTable;
    private static long seed0;
    static {
        // seed0 is multiplied by each position in decode to vary the XOR along a string.
        seed0 = -3625373280604731216L;
        try {
            char[] table = new char[680];
            // The bytes are read as a big-endian char buffer, so each pair of bytes forms one
            // char; 680 chars need 1360 bytes. ISO-8859-1 is a standard charset, so the catch
            // turns a failure that cannot occur into a RuntimeException.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 680);
            decodeTable = table;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Base64-decodes the input, drops its first 16 bytes, and decrypts the rest. The key is
     * derived through SecretKeyFactory from a PBEKeySpec built from passphrase, salt, 1 iteration
     * and a 256-bit length. Base64 decoding and the slice run outside the try, so malformed Base64
     * or input shorter than 16 bytes throws to the caller. Later failures are logged, and whatever
     * text was built so far is returned, possibly empty but never null.
     */
    public static String decryptAes(String base64Text, String passphrase, String ivHex, String saltHex) {
        byte[] encrypted = android.util.Base64.decode(base64Text.getBytes(), android.util.Base64.DEFAULT);
        byte[] encryptedData = Arrays.copyOfRange(encrypted, 16, encrypted.length);
        CipherInputStream cipherIn = null;
        StringBuilder builder = new StringBuilder();
        try {
            byte[] iv = hexToBytes(ivHex);
            byte[] salt = hexToBytes(saltHex);
            String transformation = decode(168, 20, '\u6cc2').intern();
            String keyAlgorithm = decode(188, 34, '\u5c94')
                    .intern();
            int iterations = 1;
            int keySize = 128 * 2;

            Cipher cipher = Cipher.getInstance(transformation);
            PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, keySize);
            SecretKey key = SecretKeyFactory.getInstance(keyAlgorithm, decode(222, 2, '\0')
                    .intern()).generateSecret(keySpec);
            // Only the first block-size bytes of iv are used; an iv shorter than that throws, and
            // the exception is caught below.
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            ByteArrayInputStream bais = new ByteArrayInputStream(encryptedData);
            cipherIn = new CipherInputStream(bais, cipher);
            String charset = decode(64, 5, '\u0c26')
                    .intern();
            byte[] buffer = new byte[8192];
            // Reads until the stream reports -1, turning each chunk of up to 8192 bytes into text
            // as it arrives.
            int len = cipherIn.read(buffer);
            while (len >= 0) {
                builder.append(new String(buffer, 0, len, charset));
                len = cipherIn.read(buffer);
            }
        } catch (Exception e) {
            TraceLogger.logError(decode(12, 21, '\u3a5d').intern(), decode(224, 23, '\0').intern(), e, false);
        } finally {
            if (cipherIn != null) {
                try { cipherIn.close(); } catch (IOException ignored) { }
            }
        }

        return builder.toString();
    }
    /**
     * Turns each pair of hex digits into one byte, high nibble first. Example: "0aFF" gives {0x0a,
     * (byte) 0xff}. Expects an even length; for an odd one the last charAt(i + 1) throws.
     */
    private static byte[] hexToBytes(String hex)
    {
        int len = hex.length();
        byte[] binary = new byte[len / 2];

        for (int i = 0; i <len; i += 2) {
            binary[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return binary;
    }

    /**
     * Passes -1 as the level limit. The level counter starts at 0 and only rises, so it never
     * equals -1, and the whole superclass chain up to Object is walked.
     */
    public static Field[] getAllFields(Object object, boolean includeSuper) {
        return getFieldsWithSuper(object.getClass(), includeSuper, -1);
    }

    /**
     * Collects declared fields plus public ones, and each public field found by getFields includes
     * inherited ones. A public field can therefore appear more than once. maxSuperLevel caps how
     * many superclasses are added: 0 adds none, and 2 adds the parent and grandparent.
     */
    private static Field[] getFieldsWithSuper(Class objClass, boolean includeSuper, int maxSuperLevel) {
        Field[] fields = objClass.getDeclaredFields();
        fields = concatFields(fields, objClass.getFields()); // get public fields for assignables
        if (includeSuper) {
            int level = 0;
            Class superClass = objClass.getSuperclass();
            while (superClass != null && level != maxSuperLevel) {
                fields = concatFields(fields, superClass.getDeclaredFields());
                fields = concatFields(fields, superClass.getFields()); // get public fields for assignables
                superClass = superClass.getSuperclass();
                level++;
            }
        }
        return fields;
    }

    /**
     * Joins the arrays with field0's entries first and keeps duplicates; both arrays must be
     * non-null.
     */
    public static Field[] concatFields(Field[] field0, Field[] field1) {
        int firstLength = field0.length;
        int all = firstLength + field1.length;

        Field[] fields = new Field[all];

        System.arraycopy(field0, 0, fields, 0, firstLength);
        System.arraycopy(field1, 0, fields, firstLength, field1.length);
        return fields;
    }



    /**
     * Fully decodes the url, then tries five patterns in order. The first pattern that matches the
     * whole string gives the result from its group 1. A null url, or no match, yields null.
     */
    public static String extractIdentifier(String url) {
        String identifier = null;
        if (url == null) {
            return identifier;
        }
        String fullDecoded = fullyDecode(url);
        String[] patterns = {
                decode(247, 65, '\u0eeb').intern(),
                decode(312, 34, '\udecf').intern(),
                decode(346, 32, '\u65a1').intern(),
                decode(378, 36, '\0').intern(),
                decode(414, 43, '\ua485').intern()
        };

        for (int i = 0; i < 5; i++) {
            Matcher m = Pattern.compile(patterns[i]).matcher(fullDecoded);
            if (m.matches()) {
                identifier = m.group(1);
                break;
            }
        }
        return identifier;
    }

    /**
     * Same approach as extractIdentifier with a single pattern: a full-string match returns group
     * 1, otherwise null.
     */
    public static String extractMatch(String url) {
        String match = null;
        if (url == null) {
            return match;
        }
        String fullDecoded = fullyDecode(url);
        Matcher m = Pattern.compile(decode(457, 38, '\u1d81').intern()).matcher(fullDecoded);
        if (m.matches()) {
            match = m.group(1);
        }
        return match;
    }

    public static String getHost(String referrer) {
        // referrer must not be null, because unwrapUrl calls contains on it. The host is taken
        // from the innermost nested link.
        String url = unwrapUrl(referrer);
        try {
            URI uri = new URI(url);
            return uri.getHost();
        } catch (URISyntaxException e) {
            // Retry with the part before the first separator
            try {
                // The retry cuts at the first separator if one is present, and only otherwise at
                // the first marker. It returns null when neither is present or the shortened text
                // still fails to parse. getHost itself can return null for a URI that has no host.
                if (url.contains(decode(6, 1, '\0').intern())) {
                    String firstPart = url.substring(0, url.indexOf(decode(6, 1, '\0').intern()));
                    URI uri = new URI(firstPart);
                    return uri.getHost();
                }
                if (url.contains(decode(62, 1, '\u1902').intern())) {
                    String firstPart = url.substring(0, url.indexOf(decode(62, 1, '\u1902').intern()));
                    URI uri = new URI(firstPart);
                    return uri.getHost();
                }
            } catch (URISyntaxException e1) {
                LogUtils.LogError(decode(12, 21, '\u3a5d').intern(), decode(495, 29, '\ua3b2').intern() + url, e1);
            }
            return null;
        }
    }

    /**
     * Decodes repeatedly until the text stops changing, so "%2541" becomes "%41", then "A", then
     * stays "A". URLDecoder also turns '+' into a space.
     */
    private static String fullyDecode(String encoded) {
        String raw = encoded;
        while (true) {
            String decoded;
            try {
                decoded = URLDecoder.decode(raw, decode(64, 5, '\u0c26').intern());
            } catch (Exception e) {
                break;
            }
            if (decoded.equals(raw)) {
                return decoded;
            }
            raw = decoded;
        }
        // Decoding failed: apply the fixed replacements until the text stops changing
        String replaced;
        String from = decode(524, 3, '\0').intern();
        String to = decode(527, 1, '\0').intern();
        while (!(replaced = raw.replace(from, to)).equals(raw)) {
            raw = replaced;
        }
        from = decode(528, 3, '\ue3c7').intern();
        to = decode(62, 1, '\u1902').intern();
        while (!(replaced = raw.replace(from, to)).equals(raw)) {
            raw = replaced;
        }
        from = decode(531, 3, '\0').intern();
        to = decode(63, 1, '\u843e').intern();
        while (!(replaced = raw.replace(from, to)).equals(raw)) {
            raw = replaced;
        }
        from = decode(534, 3, '\ua552').intern();
        to = decode(537, 1, '\0').intern();
        while (!(replaced = raw.replace(from, to)).equals(raw)) {
            raw = replaced;
        }
        return raw;
    }

    /**
     * Posts to the main looper, so it can be called from any thread; the dialog is created and
     * shown there. It has a title, the message, and one neutral button that dismisses it.
     */
    public static void showAlert(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            private final long stringKey = 6644754591035900387L;
            private final char[] stringTable = {};

            @Override
            public final void safeRun() {
                final AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle(decodeString(0, 14, '\0').intern());
                dialog.setMessage(message);
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, decodeString(14, 2, '\0').intern(), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }

            private String decodeString(int offset, int length, char key) {
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    chars[i] = (char) (stringTable[offset + i] ^ i * stringKey ^ key);
                }
                return new String(chars);
            }
        });
    }

    public static String findStaticStringField(Class clazz, String regex) {
        return searchStringField(null, clazz, regex);
    }

    public static String findInstanceStringField(Object object, String regex) {
        return searchStringField(object, object.getClass(), regex);
    }

    /**
     * Scans only clazz's own declared fields, not inherited ones, and checks only those typed
     * String. It returns the first non-null value that fully matches regex. For static searches
     * object is null, so reading an instance field throws and that field is skipped. An invalid
     * regex throws inside the try for every field, so the result is then null.
     */
    private static String searchStringField(Object object, Class clazz, String regex) {
        Field[] fields = clazz.getDeclaredFields();
        for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++) {
            if (!fields[fieldIdx].getType().equals(String.class)) {
                continue;
            }

            fields[fieldIdx].setAccessible(true);
            try {
                String s = (String) fields[fieldIdx].get(object);
                if (s == null) {
                    continue;
                }
                if (Pattern.compile(regex).matcher(s).matches()) {
                    return s;
                }
            }
            catch (Exception ignored) {
            }
        }
        return null;
    }


    /**
     * Matches fields whose type's fully qualified name starts with typeStart, ignoring case.
     * Example: "java.lang.str" matches String fields. This filter has no definition, so
     * getFieldsForDefinition returns only clazz's own declared fields. The shared fieldCache is
     * reused under the class lock, and its first entry is returned.
     */
    public static Field findFieldByTypeName(Class clazz, final String typeStart) {
        FieldFilter filter = new FieldFilter() {
            @Override
            public final boolean accepts(Field field) {
                return field.getType().getName().toLowerCase().startsWith(typeStart.toLowerCase());
            }
        };

        synchronized (TraceUtils.class) {
            if (fieldCache == null) {
                fieldCache = new ArrayList<Field>();
            }

            fieldCache.clear();
            collectMatchingFields(clazz, filter, fieldCache);
            return (fieldCache.isEmpty() ? null : fieldCache.get(0));
        }
    }


    /**
     * Searches the instance's runtime class with no skipping, no modifier filter, and assignable
     * rather than exact type matching.
     */
    public static <T> Field findFieldOfType(Object instance, Class<T> type) {
        return findField(instance.getClass(), type, 0, true, 0, 0, false, 0);
    }

    public static <T> Field findFieldOfTypeInClass(Class clazz, Class<T> type) {
        // Same as findFieldOfType but on a given class, and it requires the STATIC modifier, so
        // only static fields qualify.
        return findField(clazz, type, 0, true, Modifier.STATIC, 0, false, 0);
    }

    /**
     * One FieldSearch object is reused for every call. It has to be configured and used inside the
     * same class-lock block, because another thread's configure would otherwise replace the
     * criteria in the middle of a search.
     */
    public static <T> Field findField(Class objClass, Class<T> typeToFind,
                                      int skipFields, boolean searchInSuperclasses,
                                      int modifiersToInclude, int modifiersToExclude,
                                      boolean searchForExactType, int superLevelLimit) {
        Field foundField;
        synchronized (TraceUtils.class) {
            if (definitionCache == null) {
                definitionCache = new FieldSearch();
            }

            definitionCache.configure(typeToFind, skipFields, searchInSuperclasses,
                    modifiersToInclude, modifiersToExclude,
                    searchForExactType, superLevelLimit);
            foundField = findFieldByDefinition(objClass, definitionCache);
        }

        return foundField;
    }

    /**
     * Returns the first accepted field. fieldCache is cleared and refilled on each call, so only
     * this one Field leaves the lock.
     */
    public static Field findFieldByDefinition(Class objClass, FieldDefinition definition) {
        synchronized (TraceUtils.class) {
            if (fieldCache == null) {
                fieldCache = new ArrayList<Field>();
            }

            fieldCache.clear();
            collectFields(objClass, definition, fieldCache);
            return (fieldCache.isEmpty() ? null : fieldCache.get(0));
        }
    }

    /**
     * Returns every accepted field in a new list owned by the caller. The skip count is reset
     * first, so skipped matches are left out here too.
     */
    public static List<Field> findFieldsByDefinition(Class objClass, FieldDefinition definition) {
        List<Field> results = new ArrayList<Field>();
        collectFields(objClass, definition, results);
        return results;
    }

    /**
     * A single shared FieldFilter serves every search. setDefinition resets its skip count, so the
     * skipping left over from one search does not carry into the next.
     */
    private static void collectFields(Class objClass, FieldDefinition definition, List<Field> result) {
        synchronized (TraceUtils.class) {
            if (definitionFilter == null) {
                definitionFilter = new FieldFilter();
            }

            definitionFilter.setDefinition(definition);
            collectMatchingFields(objClass, definitionFilter, result);
        }
    }

    public static <T> Field findFieldByType(Class objClass, Class<T> typeToFind) {
        return findField(objClass, typeToFind, 0, true, 0, 0, false, 0);
    }

    public static <T> Field findFieldByTypeLevel(Class objClass, Class<T> typeToFind, int skipFields) {
        // skipFields passes over that many matches first. Example: 1 returns the second matching
        // field.
        return findField(objClass, typeToFind, skipFields, true, 0, 0, false, 0);
    }

    public static FieldDefinitionBuilder newDefinitionBuilder() {
        return new FieldSearch.Builder();
    }

    /**
     * hitRect is shared scratch space. getHitRect fills it, then getGlobalVisibleRect overwrites
     * it, so only the returned flag, whether any part of the view is visible, carries the answer.
     */
    public static boolean isVisibleOnScreen(View view) {
        view.getHitRect(hitRect);
        return view.getGlobalVisibleRect(hitRect);
    }

    /**
     * On newer platforms the listener lives in a holder object that the view owns; otherwise it is
     * read straight from View. The field is looked up once, from whichever class the first call
     * used, and then reused. If the lookup fails, the cache stays null, the next call tries again,
     * and null is returned.
     */
    public static View.OnClickListener getOnClickListener(View v) {
        Object target = v;
        View.OnClickListener ret = null;

        try {
            Object listenerInfo = getListenerInfo(v);
            Class<?> klass;
            if (listenerInfo != null) {
                klass = listenerInfo.getClass();
                target = listenerInfo;
            } else {
                klass = View.class;
            }

            synchronized (TraceUtils.class) {
                if (clickListenerField == null) {
                    clickListenerField = klass.getDeclaredField(decode(538, 16, '\u78f3').intern());
                    clickListenerField.setAccessible(true);
                }
            }

            ret = (View.OnClickListener) clickListenerField.get(target);
        }
        catch (Exception ignored) {
            // The field may not exist on this platform; no listener is returned then.
        }

        return ret;
    }

    /**
     * Works like getOnClickListener, with its own cached field for the touch listener.
     */
    public static View.OnTouchListener getOnTouchListener(View v) {
        Object target = v;
        View.OnTouchListener ret = null;

        try {
            Class<?> klass = View.class;
            Object listenerInfo = getListenerInfo(v);
            if (listenerInfo != null) {
                klass = listenerInfo.getClass();
                target = listenerInfo;
            }

            synchronized (TraceUtils.class) {
                if (touchListenerField == null) {
                    touchListenerField = klass.getDeclaredField(decode(554, 16, '\ua961').intern());
                    touchListenerField.setAccessible(true);
                }
            }

            ret = (View.OnTouchListener) touchListenerField.get(target);
        }
        catch (Exception ignored) {
            // The field may not exist on this platform; no listener is returned then.
        }

        return ret;
    }

    private static Object getListenerInfo(View v) {
        try {
            // ICE_CREAM_SANDWICH is API 14, so the holder is read only on API 15 and later.
            // Otherwise, or on failure, the method returns null and callers read the view itself.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                synchronized (TraceUtils.class) {
                    if (listenerInfoField == null) {
                        listenerInfoField = View.class.getDeclaredField(decode(570, 13, '\udd32').intern());
                        listenerInfoField.setAccessible(true);
                    }
                }
                return listenerInfoField.get(v);
            }
        }
        catch (Exception e) {
            // Listener info is not reachable; callers fall back to the view itself.
        }
        return null;
    }

    /**
     * Only a view that already has a click listener gets wrapped. If the current listener is
     * already a DualClickListener it is left alone, so repeated calls do not nest wrappers.
     */
    public static void wrapOnClickListener(View button, View.OnClickListener onClickListener) {
        View.OnClickListener existing = getOnClickListener(button);
        if (existing == null) {
            return;
        }

        if (!(existing instanceof DualClickListener)) {
            button.setOnClickListener(new DualClickListener(existing, onClickListener));
        }
    }

    public static void wrapOnTouchListener(View view, View.OnTouchListener onTouchListener) {

        // Same rule as for clicks: a missing listener or an existing DualTouchListener leaves the
        // view unchanged.
        View.OnTouchListener listener = getOnTouchListener(view);
        if (listener != null) {
            if (!(listener instanceof DualTouchListener)) {
                view.setOnTouchListener(new DualTouchListener(listener, onTouchListener));
            }
        }
    }

    public static void wrapViewCompletionListener(View view, MediaPlayer.OnCompletionListener onCompletionListener) {
        wrapCompletionField(view.getClass(), view, onCompletionListener);
    }

    public static void wrapCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener onCompletionListener) {
        wrapCompletionField(MediaPlayer.class, mediaPlayer, onCompletionListener);
    }

    /**
     * Finds the first non-final field assignable to OnCompletionListener and replaces its value
     * with a ChainedCompletionListener built from the current value and the new listener. Nothing
     * changes when no field is found, the field is null, or it is already chained. Exceptions are
     * logged and not rethrown.
     */
    private static void wrapCompletionField(Class clazz, Object object, MediaPlayer.OnCompletionListener onCompletionListener) {
        try {
            Field listenerField = findField(clazz, MediaPlayer.OnCompletionListener.class, 0, true, 0, Modifier.FINAL, false, 0);
            if (listenerField == null) {
                return;
            }
            MediaPlayer.OnCompletionListener listener = (MediaPlayer.OnCompletionListener) listenerField.get(object);
            if (listener == null) {
                return;
            }
            if (listener instanceof ChainedCompletionListener) {
                return;
            }
            listenerField.set(object, new ChainedCompletionListener(listener, onCompletionListener));
        }
        catch (Exception e) {
            TraceLogger.logError(decode(12, 21, '\u3a5d').intern(), decode(583, 41, '\0').intern(), e, false);
        }
    }

    public static void wrapPreparedListener(View view, MediaPlayer.OnPreparedListener onPreparedListener) {
        try {
            // The field is looked up on VideoView, not on the view's own class. A view that is not
            // a VideoView or a subclass makes get throw, and that is logged.
            Field listenerField = findFieldByDefinition(VideoView.class, new FieldSearch.Builder().setTypeToFind(MediaPlayer.OnPreparedListener.class).build());
            if (listenerField == null) {
                return;
            }
            MediaPlayer.OnPreparedListener listener = (MediaPlayer.OnPreparedListener) listenerField.get(view);
            if (listener == null) {
                return;
            }
            if (!(listener instanceof ChainedPreparedListener)) {
                listenerField.set(view, new ChainedPreparedListener(listener, onPreparedListener));
            }
        }
        catch (Exception e) {
            TraceLogger.logError(decode(12, 21, '\u3a5d').intern(), decode(624, 39, '\u438f').intern(), e, false);
        }
    }

    public static AbsListView.OnScrollListener getOnScrollListener(AbsListView listView) {
        AbsListView.OnScrollListener ret = null;

        try {
            Field field = getScrollListenerField();
            if (field != null) {
                // Returns null when the field cannot be found or read.
                ret = (AbsListView.OnScrollListener) field.get(listView);
            }
        }
        catch (Exception ignored) {
            // Reading the listener is optional; fall back to null.
        }

        return ret;
    }

    /**
     * Caches the field after the first successful lookup. A failed lookup returns null and is
     * retried on the next call.
     */
    public static Field getScrollListenerField() {
        Field ret = null;

        try {
            synchronized (TraceUtils.class) {
                if (scrollListenerField == null) {
                    scrollListenerField = AbsListView.class.getDeclaredField(decode(663, 17, '\u08eb').intern());
                    scrollListenerField.setAccessible(true);
                }
            }
            ret = scrollListenerField;
        }
        catch (Exception ignored) {
            // The field may not exist on this platform; no field is returned then.
        }

        return ret;
    }

    /**
     * Accepted fields are made accessible before being added, so callers can get and set private
     * ones. accepts lowers the skip count as it goes, so each field is offered once, in array
     * order.
     */
    private static void collectMatchingFields(Class objClass, FieldFilter filter, List<Field> result) {
        Field[] fields = getFieldsForDefinition(objClass, filter.getDefinition());
        for (Field field : fields) {
            if (filter.accepts(field)) {
                field.setAccessible(true);
                result.add(field);
            }
        }
    }

    private static Field[] getFieldsForDefinition(Class objClass, FieldDefinition definition) {
        // Superclasses are walked only when the definition asks for it, up to its level limit. A
        // null definition, as in findFieldByTypeName, gives only the class's own declared fields.
        if (definition != null && definition.shouldSearchInSuperclass()) {
            return getFieldsWithSuper(objClass, definition.shouldSearchInSuperclass(), definition.getSuperLevelLimit());
        }
        return objClass.getDeclaredFields();
    }

    /**
     * Works like the receivers' decodeString, but uses the class table and seed0. i * seed0 is a
     * long, and the char cast keeps only its low 16 bits.
     */
    private static String decode(int offset, int length, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (decodeTable[offset + i] ^ i * seed0 ^ key);
        }
        return new String(chars);
    }

    /**
     * Holds the current definition and a countdown of matches still to skip. findFieldByTypeName
     * subclasses it with its own accepts.
     */
    static class FieldFilter {

        private int skipCount;
        private FieldDefinition definition;

        private FieldFilter() {
        }


        public final void setDefinition(FieldDefinition definition) {
            this.definition = definition;
            this.skipCount = this.definition.getSkipFields();
        }


        public final FieldDefinition getDefinition() {
            return definition;
        }


        /**
         * A field must have every include-modifier bit, no exclude-modifier bit, and a type not in
         * the ignore list. Its type must equal the target type, or be assignable to it when exact
         * matching is off. Matches lower skipCount until it reaches zero, and from then on every
         * match is accepted. Example: with skip 2, the first two matches are rejected and the
         * third and later ones pass.
         */
        public boolean accepts(Field field) {
            boolean accepts = false;

            if (definition != null &&
                    (field.getModifiers() & definition.getModifiersToInclude())
                            == definition.getModifiersToInclude() &&
                    (field.getModifiers() & definition.getModifiersToExclude()) == 0 &&
                    !definition.getTypesToIgnore().contains(field.getType()) &&
                    (definition.shouldSearchForExactType() ?
                            field.getType().equals(definition.getTypeToFind()) :
                            definition.getTypeToFind().isAssignableFrom(field.getType()))) {

                if (skipCount == 0) {
                    accepts = true;
                }
                else {
                    --skipCount;
                }
            }

            return accepts;
        }
    }

    /**
     * definitionFilter is the single FieldFilter reused by collectFields under the class lock.
     */
    private static FieldFilter definitionFilter;
    /**
     * receiverKeys maps filter + separator + pending key to the deliveries still expected before
     * the object is freed.
     */
    private static Map<String, Integer> receiverKeys;
    /**
     * pendingObjects maps each random key from storePending to the object waiting for receivers.
     */
    private static Map<String, Object> pendingObjects;
    /**
     * receiverCounts maps each filter to its number of currently registered receivers.
     */
    private static Map<String, Integer> receiverCounts;
    private static Rect hitRect;
    /**
     * definitionCache is the FieldSearch that findField reconfigures on every call.
     */
    private static FieldSearch definitionCache;
    private static Field clickListenerField;
    private static Field touchListenerField;
    private static Field listenerInfoField;
    /**
     * fieldCache is the scratch list shared by the single-result searches; it is cleared at the
     * start of each one.
     */
    private static List<Field> fieldCache;
    private static Field scrollListenerField;
    /**
     * signingKeyPrefix begins the right-hand string that computeSignature slices for its key.
     */
    private static final String signingKeyPrefix;

    static {
        // Static blocks run top to bottom, and these fields have no initializers, so nothing
        // resets decodeTable or seed0 set earlier. The maps and hitRect exist before any method
        // can run.
        pendingObjects = new HashMap<String, Object>();
        receiverCounts = new HashMap<String, Integer>();
        receiverKeys = new HashMap<String, Integer>();
        hitRect = new Rect();

        char[] c = new char[]{};
        signingKeyPrefix = new String(c);
    }


}
