/*
 * Connectivity-change receiver that restarts a failed fetch. On its first event it unregisters
 * itself, so it fires only once. It then gives the config manager a new ResponseHandler for the
 * same URL, key and listener, which repeats the expiry and auto-send checks.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.OnValueReceivedListener;

import org.json.JSONObject;

final class RetryOnEvent extends LocalEvent {

	RetryOnEvent(final FetchTask fetchTask, final String url, final String cacheKey,
			final OnValueReceivedListener listener) {
		super();
		this.fetchTask = fetchTask;
		this.url = url;
		this.cacheKey = cacheKey;
		this.listener = listener;
	}

	@Override
	public final void onEvent(final JSONObject jsonObject, final Object... optValues) {
		TraceUtils.unregisterReceiver(fetchTask.responseHandler.fetcher.context, this);
		// The retry does not fetch directly; it goes back through the config listener path.
		fetchTask.responseHandler.fetcher.configManager.addListener(new ResponseHandler(
				fetchTask.responseHandler.fetcher, cacheKey, url, listener));
	}

	private FetchTask fetchTask;
	private String url;
	private String cacheKey;
	private OnValueReceivedListener listener;
}
