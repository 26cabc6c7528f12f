/*
 * Runnable that FetchTask posts on the main looper to hand one freshly cached key and value to the
 * caller's listener through safeRun.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

final class ValueDelivery extends SafeRunnable {

	ValueDelivery(final FetchTask parentTask, final OnValueReceivedListener listener, final String key, final String value) {
		super();
		this.parentTask = parentTask;
		this.listener = listener;
		this.key = key;
		this.value = value;
	}

	@Override
	public final void safeRun() {
		// value is never empty here, because FetchTask posts a delivery only for a non-empty body.
		listener.onValueReceived(key, value);
	}

	private FetchTask parentTask;
	private OnValueReceivedListener listener;
	private String key;
	private String value;
}
