package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {
	private static long DECODE_KEY = 817029819772953168L;

	/**
	 *	Deep copy of a JSONObject
	 *
	 * @param  src	Source JSONObject
	 * @return		Copied JSONObject
	 */
	public static JSONObject copyJson(final JSONObject src) {
		return copyJsonFiltered(src, false);
	}

	/**
	 *	Deep copy of a JSONObject, and removes the raw user id key, if instructed to.
	 *
	 * @param  src					Source JSONObject (optional)
	 * @param  removeRawUserIdFlag	Whether or not to remove raw user id key
	 * @return						Copied JSONObject
	 */
	public static JSONObject copyJsonFiltered(final JSONObject src, final boolean removeRawUserIdFlag) {
		JSONObject copy = null;
		if (src != null) {

			try {

				copy = new JSONObject(src.toString());

				if (removeRawUserIdFlag) {
					copy.remove(BroadcastActions.RAW_USER_ID_KEY);
				}

			} catch (final JSONException e) {/* Suppress exception */}
		}

		return copy != null ? copy : new JSONObject();
	}

	/**
	 *	Copies each top-level key of src (optional) over dest.
	 *
	 * @param  dest	A JSONObject to copy over with new src.
	 * @param  src	A JSONObject to copy over old dest.
	 * @return		Merged JSONObject of src and dest.
	 */
	public static JSONObject mergeJson(final JSONObject dest, final JSONObject src) {
		return mergeJsonFiltered(dest, src, false);
	}

	/**
	 *	Copies each top-level key of src (optional) over dest.
	 *
	 * @param  dest					A JSONObject to copy over with new src.
	 * @param  src					A JSONObject to copy over old dest.
	 * @param  removeRawUserIdFlag	Whether or not to remove raw user id key
	 * @return						Merged JSONObject or dest if src is null.
	 */
	public static JSONObject mergeJsonFiltered(final JSONObject dest, final JSONObject src, final boolean removeRawUserIdFlag) {

		if (src != null) {

			@SuppressWarnings("unchecked")
			final Iterator<String> itr = src.keys();

			while (itr.hasNext()) {

				String k = itr.next();

				try {

					dest.put(k, src.get(k));
				} catch (final JSONException e) {

					LogUtils.LogError(decodeString("").intern(), decodeString("").intern(), e);

				}
			}

			if (removeRawUserIdFlag) {
				dest.remove(BroadcastActions.RAW_USER_ID_KEY);
			}

		}

		return dest;

	}

	/**
	 * Reads a string list from a JSON array stored under key.
	 *
	 * @param jsonObject	Source JSONObject.
	 * @param key			Key of the JSON array.
	 * @param def			Returned when there is no JSON array under key.
	 * @return				The strings of the array, or def.
	 */
	public static List<String> readStringList(final JSONObject jsonObject, final String key, List<String> def) {

		final JSONArray array = jsonObject.optJSONArray(key);
		List<String> res;
		if (array == null) {

			res = def;

		} else {

			res = new ArrayList<String>();

			for (int i = 0; i < array.length(); i++) {

				res.add(array.optString(i));

			}

		}

		return res;

	}

	/**
	 * Truncate string values to specified max length, recursively; empty values are removed.
	 * @param json JSON object to enumerate the contents of
	 * @param maxLength Maximum string length
	 */
	public static void truncateStrings(final JSONObject json, final int maxLength) {

		try {

			JSONArray names = json.names();
			if (names == null) return;

			for (int i = 0; i < names.length(); i++) {

				String key = names.optString(i);
				String str = truncateValue(json.opt(key), maxLength);
				if (str == null) continue;

				if (str.equals("")) {
					str = null;
				}

				json.put(key, str);

			}

		} catch (final JSONException e) {

			LogUtils.LogError(decodeString("").intern(), decodeString("").intern(), e);

		}

	}

	/**
	 * Truncate string values to specified max length.
	 */
	private static void truncateArray(final JSONArray jsonArray, final int maxLength) throws JSONException {

		for (int i = 0; i < jsonArray.length(); i++) {

			final String truncated = truncateValue(jsonArray.opt(i), maxLength);

			if (truncated != null) {

				jsonArray.put(i, truncated);

			}

		}

	}

	/**
	 * Truncate value to specified max length.
	 *
	 * @param value Value to truncate
	 * @return Returns truncate value if String, null for other object types
	 */

	private static String truncateValue(final Object value, final int maxLength) throws JSONException {

		if (value instanceof JSONObject) {

			truncateStrings((JSONObject) value, maxLength);

		} else if (value instanceof JSONArray) {

			truncateArray((JSONArray) value, maxLength);

		} else if (value instanceof String) {

			String str = (String) value;

			if (str.length() > maxLength) {

				str = str.substring(0, maxLength) + decodeString("").intern();
			}
			return str;
		}
		return null;

	}

	/**
	 *	JSONObject to Map<String, String>.
	 *
	 * @param  jsonObject	Source JSONObject.
	 * @return				Populated map, or null.
	 */
	public static Map<String, String> toStringMap(final JSONObject jsonObject) {

		final Map<String, String> map = new HashMap<String, String>();
		try {

			for (final Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
				String key = iterator.next();
				map.put(key, jsonObject.getString(key));
			}

		} catch (final JSONException e) {

			return null;

		}
		return map;

	}

	private static String decodeString(String str) {

		char[] encodedCities = str.toCharArray();
		int codeLength = encodedCities.length;
		char code = encodedCities[0];
		char[] decodedCities = new char[codeLength - 1];

		for (int i = 1; i < codeLength; i++) {
			decodedCities[i - 1] = (char) (encodedCities[i] ^ i * code ^ DECODE_KEY);
		}

		return new String(decodedCities);

	}

}
