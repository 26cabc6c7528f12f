/*
 * Runs one background fetch of a remote value, caches the result and hands it to a listener on the
 * main thread. doInBackground takes a URL, a cache key and a listener and requests the URL through
 * HttpRequests. If the JSON reply carries a content field, that field is decrypted with
 * ValueFetcher.lookupKey and the reply's IV and salt. A non-empty result is stored with a
 * timestamp and posted through ValueDelivery. Whenever the device is found offline, whether before
 * the request, after an unusable response or after an exception, a RetryOnEvent waits for
 * connectivity to come back.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONObject;

final class FetchTask extends AsyncTask<Object, Object, Object> {
    private static int opCounter = 0;
    private static int opCounterB = 1;
    static {
        opCounter = 0; opCounterB = 1;
    }
	/**
	 * Gives this task access to the shared ValueFetcher's context, connectivity, store and config
	 * manager; RetryOnEvent reaches the fetcher through this same field.
	 */
	final ResponseHandler responseHandler;

	FetchTask(final ResponseHandler responseHandler) {
		super();
		this.responseHandler = responseHandler;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		final String url;
		final String key;
		final OnValueReceivedListener callback;
		try {
			// Parameters arrive by position as URL, cache key and listener. A wrong count or type
			// throws here and is only logged, so that task ends with no retry.
			url = (String) params[0];
			key = (String) params[1];
			callback = (OnValueReceivedListener) params[2];
			// Checks connectivity before any network work. The receiver keeps this task so that a
			// later retry can reach its ResponseHandler.
			if (!responseHandler.fetcher.connectivity.isConnected()) {
				TraceUtils.registerReceiver(responseHandler.fetcher.context, EventKeys.CONNECTIVITY_CHANGE,
						new RetryOnEvent(this, url, key, callback));
				return null;
			}
		} catch (final Exception exc) {
			TraceLogger.logError(decode("").intern(), decode("").intern(), exc, false);
			return null;
		}
		try {
			// Every break out of this labelled block leads to the no-response path below; a
			// handled reply returns from inside it.
			noResponse: {
				final ResourceInfo info = HttpRequests.sendGet(url);
				if (info == null) {
					break noResponse;
				}
				int generics = opCounter + 93;
				opCounterB = generics % 128;
				switch (generics % 2 != 0 ? 0 : 1) {
				case 1:
					if (info.getLocation().getCode() != 17484) {
						break noResponse;
					}
					break;
				default:
					if (info.getLocation().getCode() != HttpURLConnection.HTTP_OK) {
						break noResponse;
					}
					break;
				}
				String body = HttpRequests.getBody(info);
				final JSONObject jsonObject = new JSONObject(body);
				final String content = jsonObject.optString(decode("").intern());
				// A non-empty content field marks an encrypted envelope, and body is replaced by
				// the decrypted text; otherwise the raw body itself is the value.
				if (!TextUtils.isEmpty(content)) {
					final String iv = jsonObject.optString(decode("").intern());
					final String salt = jsonObject.optString(decode("").intern());
					body = TraceUtils
							.decryptAes(content, ValueFetcher.lookupKey, iv, salt);
				} else {
					int generics2 = opCounter + 57;
					opCounterB = generics2 % 128;
				}
				// A body that this charset cannot encode is logged together with the URL and
				// dropped, so nothing is cached or delivered for it.
				if (!Charset.forName(decode("").intern())
						.newEncoder().canEncode(body)) {
					TraceLogger.logError(decode("").intern(),
							decode("").intern() + url + decode("").intern(), null, false);
					return null;
				}
				// An empty body is neither cached nor delivered, so the listener is not called at
				// all.
				if (!TextUtils.isEmpty(body)) {
					// cache value
					responseHandler.fetcher.store.putWithTimestamp(key, body);
					// The value is written to the cache first, and the listener is then called on
					// the main looper.
					final Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new ValueDelivery(this, callback, key, body));
				}
				return null;
			}
			// No usable response: retry once connectivity returns
			if (responseHandler.fetcher.connectivity.isConnected()) {
				return null;
			}
			TraceUtils.registerReceiver(responseHandler.fetcher.context,
					EventKeys.CONNECTIVITY_CHANGE, new RetryOnEvent(this, url, key, callback));
			int generics3 = opCounter + 69;
			opCounterB = generics3 % 128;
			switch (generics3 % 2 == 0 ? 81 : 27) {
			default:
				return null;
			}
		} catch (final Exception exc) {
			// This catches failures from the request, JSON parsing or decryption. It retries only
			// when offline; otherwise it logs the URL with the error.
			try {
				if (!responseHandler.fetcher.connectivity.isConnected()) {
					TraceUtils.registerReceiver(responseHandler.fetcher.context,
							EventKeys.CONNECTIVITY_CHANGE, new RetryOnEvent(this, url, key, callback));
					return null;
				}
				TraceLogger.logError(decode("").intern(), decode("").intern() + url, exc, false);
				return null;
			} catch (final Exception logExc) {
				TraceLogger.logError(decode("").intern(), decode("").intern(), logExc, false);
				return null;
			}
		}
    }
    
    /**
     * Passes the text through CharCipher.transform with seedValue, then mixes each character from
     * index 4 onward with an earlier one, and returns everything after the first four characters.
     */
    private static String decode(final String value) {
    	final char[] data = value != null ? value.toCharArray() : null;
        final char[] validated = CharCipher.transform(seedValue, data);
        int i = 4;
        while (true) {
        	switch (i < validated.length ? 86 : 63) {
        	case 63: {
        		final String converted = new String(validated, 4, validated.length - 4);
        		int generics = opCounterB + 111;
        		opCounter = generics % 128;
        		switch (generics % 2 != 0 ? 46 : 83) {
        		case 46: {
        			int shiftAudit = ((Object[]) null).length;
        			break;
        		}
        		default:
        			break;
        		}
        		return converted;
        	}
        	default: {
        		int generics = opCounterB + 75;
        		opCounter = generics % 128;
        		if (generics % 2 != 0) {
        			validated[i] = (char) (int) (validated[i] | validated[i >>> 2] | (i - 5 + seedValue));
        			i += 61;
        			continue;
        		}
        		validated[i] = (char) (int) (validated[i] ^ validated[i % 4] ^ ((i - 4) * seedValue));
        		i++;
        		continue;
        	}
        	}
        }
    }
    
    private static long seedValue;
    static {
    	seedValue = 8510044873585216165L;
    }
}
