package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

final class ResponseHandler implements DispatchCallback {

	final ValueFetcher fetcher;

	ResponseHandler(final ValueFetcher fetcher, final String cacheKey,
			final String value, final OnValueReceivedListener callback) {
		this.fetcher = fetcher;
		this.cacheKey = cacheKey;
		this.value = value;
		this.callback = callback;
	}

	@Override
	public final void onConfigChanged(final ConfigManager configManager) {
		synchronized (this) {
			if (!fetcher.loading) {
				fetcher.cached = fetcher.store.isExpired(cacheKey,
						configManager.getRefreshInterval());
				fetcher.loading = true;
			}
		}
		if (configManager.isAutoSend() ? true : false) {
			if (fetcher.cached ? true : false) {
				TraceUtils.executeTask(new FetchTask(this), value, cacheKey,
						callback);
			}
		}
	}

	private String cacheKey;
	private String value;
	private OnValueReceivedListener callback;
}
