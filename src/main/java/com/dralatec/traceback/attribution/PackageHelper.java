/*
 * Collects details about the running app into a caller-supplied JSON payload and reports which of
 * two classes is loadable. Every JSON key, log tag, message and class name is built at runtime by
 * decodeString, which XORs a slice of the shared encodedChars table with DECODE_KEY and a per-call
 * char key.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Helping with Android-Package-related stuff
 */
public final class PackageHelper {
	/**
	 * Mask shared by every decodeString call; character i of a segment is XORed with i times this
	 * value.
	 */
	private static long DECODE_KEY = -4352752715160634179L;

	public static boolean hasPermission(Context context, String permissionName) {
		// checkCallingOrSelfPermission covers both the calling process and this app itself.
		return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Mutates payload in place; each field group has its own try block, so a failure is logged and
	 * the later groups are still attempted.
	 */
	public static void addPackageInfo(final Context context, JSONObject payload) {

		String tag = decodeString(2, 15, '\0').intern();
		String packageName = context.getPackageName();
		try {
			payload.put(decodeString(0, 2, '\0').intern(), packageName);
		} catch (final JSONException e) {
			LogUtils.LogError(tag, decodeString(17, 34, '\u1705').intern(), e);
		}
		final PackageManager pm = context.getPackageManager();
		// Installer package name.
		try {

			// The installer name may be null, and org.json's put with a null value removes the key
			// instead of storing it.
			final String installerPkg = pm.getInstallerPackageName(packageName);
			payload.put(decodeString(51, 2, '\u16ed').intern(), installerPkg);

		} catch (final JSONException e) {
			LogUtils.LogDebug(tag, new StringBuilder().append(decodeString(53, 52, '\0').intern()).append(e.getLocalizedMessage()).toString());
		}
		try {
			// Flags 0 request no extra data; only versionCode and versionName are read.
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

			// Version code.
			payload.put(decodeString(105, 2, '\u34b2').intern(), Integer.toString(packageInfo.versionCode));

			// Version name.
			payload.put(decodeString(107, 2, '\ubab0').intern(), packageInfo.versionName);
		} catch (final PackageManager.NameNotFoundException e) {

			// The same two decoded pieces around the package name are reused for the label lookup
			// failure.
			LogUtils.LogDebug(tag, new StringBuilder().append(decodeString(109, 33, '\uc18b').intern()).append(packageName).append(decodeString(142, 10, '\0').intern()).append(e.getLocalizedMessage()).toString());

		} catch (final JSONException e) {

			LogUtils.LogDebug(tag, new StringBuilder().append(decodeString(152, 46, '\u7424').intern()).append(e.getLocalizedMessage()).toString());

		}

		// Application label.
		try {
			final ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			// getApplicationLabel returns a CharSequence, so it is turned into a String before
			// storing.
			payload.put(decodeString(198, 2, '\ucd35').intern(), pm.getApplicationLabel(appInfo).toString());

		} catch (final PackageManager.NameNotFoundException e) {

			LogUtils.LogDebug(tag, new StringBuilder().append(decodeString(109, 33, '\uc18b').intern()).append(packageName).append(decodeString(142, 10, '\0').intern()).append(e.getLocalizedMessage()).toString());

		} catch (final JSONException e) {
			LogUtils.LogDebug(tag, new StringBuilder().append(decodeString(200, 43, '\0').intern()).append(e.getLocalizedMessage()).toString());
		}
	}

	// Returns a marker depending on which of two classes can be loaded.
	public static String detectStore() {
		// The first class wins even if both load; the third marker is returned only when neither
		// loads.
		try {
			Class.forName(decodeString(243, 30, '\0').intern());
			return decodeString(273, 1, '\0').intern();
		} catch (final ClassNotFoundException err) {
			try {
				Class.forName(decodeString(274, 49, '\ue335').intern());
				return decodeString(323, 1, '\u69a4').intern();
			} catch (final ClassNotFoundException err2) {
				return decodeString(324, 1, '\uc56c').intern();
			}
		}
	}

	/**
	 * Every segment indexes into this one table, so segmentId plus intKey must stay within its
	 * length.
	 */
	private static char[] encodedChars = {};

	/**
	 * Character i is encodedChars[segmentId + i] ^ (i * DECODE_KEY) ^ charKey, narrowed to char,
	 * so only the low 16 bits count; for i = 0 the product is 0, leaving just charKey, and charKey
	 * '\0' leaves only the DECODE_KEY term.
	 */
	private static String decodeString(int segmentId, int intKey, char charKey)
	{
		final char[] seg = new char[intKey];
		for (int i = 0; i < intKey; ++i) {
			seg[i] = (char) (encodedChars[segmentId + i] ^ i * DECODE_KEY ^ charKey);
		}
		return new String(seg);
	}

}
