package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.OnValueReceivedListener;

import org.json.JSONObject;

final class RetryOnEvent extends LocalEvent {

	RetryOnEvent(final FetchTask fetchTask, final String key, final String value,
			final OnValueReceivedListener listener) {
		super();
		this.fetchTask = fetchTask;
		this.key = key;
		this.value = value;
		this.listener = listener;
	}

	@Override
	public final void onEvent(final JSONObject jsonObject, final Object... optValues) {
		TraceUtils.unregisterReceiver(fetchTask.responseHandler.fetcher.context, this);
		fetchTask.responseHandler.fetcher.dispatcher.addListener(new ResponseHandler(
				fetchTask.responseHandler.fetcher, value, key, listener));
	}

	private FetchTask fetchTask;
	private String key;
	private String value;
	private OnValueReceivedListener listener;
}
