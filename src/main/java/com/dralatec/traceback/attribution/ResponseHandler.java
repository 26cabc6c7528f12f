/*
 * Waits for configuration and then decides whether to start a FetchTask for one URL and cache key.
 * The first handler computes whether the cached entry is older than the refresh interval and
 * stores that on the shared fetcher. A fetch starts only when auto-send is on and that stored
 * result says expired.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

final class ResponseHandler implements DispatchCallback {

	final ValueFetcher fetcher;

	ResponseHandler(final ValueFetcher fetcher, final String cacheKey,
			final String url, final OnValueReceivedListener callback) {
		this.fetcher = fetcher;
		this.cacheKey = cacheKey;
		this.url = url;
		this.callback = callback;
	}

	@Override
	public final void onConfigChanged(final ConfigManager configManager) {
		synchronized (this) {
			// expiryChecked makes the expiry test run only once for each fetcher. Every later
			// handler reuses that first result, including handlers for other keys.
			if (!fetcher.expiryChecked) {
				fetcher.expired = fetcher.store.isExpired(cacheKey,
						configManager.getRefreshInterval());
				fetcher.expiryChecked = true;
			}
		}
		if (configManager.isAutoSend()) {
			if (fetcher.expired) {
				TraceUtils.executeTask(new FetchTask(this), url, cacheKey,
						callback);
			}
		}
	}

	private String cacheKey;
	private String url;
	private OnValueReceivedListener callback;
}
