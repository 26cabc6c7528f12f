/*
 * Public entry point that turns a value and a location into a remote lookup backed by a cache. The
 * three request methods differ only in the alias and branch strings they pass to buildRequest,
 * which returns null for an empty value or location. sendRequest adds the key provider's token to
 * the query to form the URL, registers a ResponseHandler for a background refresh, and returns
 * whatever the store already holds, possibly null. Refreshed values arrive later through the
 * listener. Package-visible fields are the state that ResponseHandler, FetchTask and RetryOnEvent
 * share.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

public final class ValueFetcher {

	static int opCounter = 0;
	static int opCounterB = 1;
	
	static {
		opCounter = 0;
		opCounterB = 1;
	}
	
	Context context;
	ConfigManager configManager;
	KeevaStore store;
	ConnectivityReceiver connectivity;
	private EncodedStrings keyProvider;

	/**
	 * Set by the first ResponseHandler that sees a config, and then shared by every request made
	 * through this fetcher.
	 */
	boolean expiryChecked = false;
	boolean expired = false;

	public ValueFetcher(final Context context, final ConfigManager configManager,
			final KeevaStore store, final ConnectivityReceiver connectivity,
			final EncodedStrings keyProvider) {
		// Keeping the application context ties the receivers that FetchTask registers to the
		// application rather than to the caller's component.
		this.context = context.getApplicationContext();
		this.configManager = configManager;
		this.store = store;
		this.connectivity = connectivity;
		this.keyProvider = keyProvider;
	}

	/**
	 * Returns the cached value at once; the listener may later receive a refreshed one for the
	 * same key.
	 */
	public final String requestValue(final String value, final String location,
			final OnValueReceivedListener callback) {
		int generics = opCounterB + 69;
		opCounter = generics % 128;
		if (generics % 2 != 0) {}
		final String result = buildRequest(value, decodeString(0, 2, '\u792e')
		.intern(), location, decodeString(2, 6, '\u0b25').intern(),
		callback);
		int generics2 = opCounterB + 43;
		opCounter = generics2 % 128;
		switch (generics2 % 2 != 0 ? 0 : 1) {
		case 1:
			break;
		default: {
			int shiftAudit = 56 / 0;
			break;
		}
		}
		return result;
	}

	/**
	 * Uses the same branch string as requestValue but a different alias.
	 */
	public final String requestAlternate(final String value, final String location,
			final OnValueReceivedListener callback) {
		int generics = opCounter + 101;
		opCounterB = generics % 128;
		if (generics % 2 == 0) {}
		final String result = buildRequest(value, decodeString(8, 2, '\0')
		.intern(), location, decodeString(2, 6, '\u0b25').intern(),
		callback);
		int generics2 = opCounterB + 115;
		opCounter = generics2 % 128;
		if (generics2 % 2 != 0) {}
		return result;
	}

	/**
	 * Differs from the other two request methods in both alias and branch.
	 */
	public final String requestDefault(final String value, final String location,
			final OnValueReceivedListener callback) {
		int generics = opCounterB + 125;
		opCounter = generics % 128;
		if (generics % 2 != 0) {}
		final String result = buildRequest(value, decodeString(10, 4, '\u3749')
		.intern(), location, decodeString(14, 4, '\0').intern(),
		callback);
		int generics2 = opCounterB + 85;
		opCounter = generics2 % 128;
		switch (generics2 % 2 != 0 ? 83 : 99) {
		case 99:
			break;
		default: {
			int shiftAudit = 48 / 0;
			break;
		}
		}
		return result;
	}

	/**
	 * The query is a fixed prefix followed by value, alias, location and branch, joined by
	 * separator strings. An empty value or location returns null and registers nothing.
	 */
	private String buildRequest(final String value, final String alias, final String location,
			final String branch, final OnValueReceivedListener callback) {
		String out = null;
		int generics = opCounter + 21;
		opCounterB = generics % 128;
		switch (generics % 2 == 0 ? 68 : 84) {
		case 68: {
			final boolean empty = TextUtils.isEmpty(value);
			int shiftAudit = ((Object[]) null).length;
			switch (!empty ? 0 : 1) {
			case 1:
				return out;
			default:
				break;
			}
			break;
		}
		default:
			switch (!TextUtils.isEmpty(value) ? 95 : 22) {
			case 95:
				break;
			default:
				return out;
			}
			break;
		}
		if (!TextUtils.isEmpty(location)) {
			out = sendRequest(new StringBuilder().append(decodeString(18, 9, '\u76ca').intern()).append(value)
					.append(decodeString(27, 1, '\0').intern()).append(alias)
					.append(decodeString(28, 5, '\0').intern()).append(location)
					.append(decodeString(33, 1, '\0').intern()).append(branch)
					.toString(), callback);
			int generics2 = opCounterB + 25;
			opCounter = generics2 % 128;
			if (generics2 % 2 != 0) {}
		}
		return out;
	}

	/**
	 * Returns straight away with the stored value; the network refresh runs only once the config
	 * manager notifies the handler.
	 */
	private String sendRequest(final String query, final OnValueReceivedListener callback) {
		final String url = new StringBuilder().append(keyProvider.getToken()).append(decodeString(27, 1, '\0').intern())
				.append(query).toString();
		// The cache key is the query with each URL separator replaced by the branch separator. It
		// leaves out the token, so a new token keeps the same cache entry.
		final String cacheKey = query.replace(decodeString(27, 1, '\0').intern(), decodeString(33, 1, '\0').intern());
		// The handler is registered before the cache is read; both steps use the same derived key.
		configManager.addListener(new ResponseHandler(this, cacheKey, url, callback));
		final String currentValue = store.getValue(cacheKey);
		int generics = opCounter + 71;
		opCounterB = generics % 128;
		switch (generics % 2 != 0 ? 0 : 1) {
		case 0:
			break;
		default: {
			int shiftAudit = ((Object[]) null).length;
			break;
		}
		}
		return currentValue;
	}
	
	// Rebuilds an embedded string from the character table.
	private static String decodeString(final int s, final int l, final char d) {
		// Builds l characters from table entries starting at s, mixing each one with an
		// index-dependent seedValue term and with d.
		final char[] array = new char[l];
		int i = 0;
		while (true) {
			switch (i < l ? 54 : 24) {
			case 24: {
				final String r = new String(array);
				int generics = opCounterB + 21;
				opCounter = generics % 128;
				if (generics % 2 != 0) {}
				return r;
			}
			default: {
				int generics2 = opCounter + 81;
				opCounterB = generics2 % 128;
				switch (generics2 % 2 == 0 ? 0 : 1) {
				case 0:
					array[i] = (char) (int) ((charTable[s * i] - (i & seedValue)) | d);
					i += 49;
					continue;
				default:
					array[i] = (char) (int) ((charTable[s + i] ^ (i * seedValue)) ^ d);
					i++;
					continue;
				}
			}
			}
		}
	}

	private static long seedValue;
	private static char[] charTable;

	static {
		seedValue = 7612292085316199617L;
		charTable = new char[] { };
	}

	/**
	 * AES key that FetchTask uses to decrypt encrypted replies; it is built once at class
	 * initialisation from table entries starting at index 34.
	 */
	static String lookupKey = decodeString(34, 70, '\uc515').intern();

	static {
		int generics = opCounter + 77;
		opCounterB = generics % 128;
		switch (generics % 2 == 0 ? 90 : 57) {
		case 57:
			break;
		default: {
			int shiftAudit = 9 / 0;
			break;
		}
		}
	}
}
