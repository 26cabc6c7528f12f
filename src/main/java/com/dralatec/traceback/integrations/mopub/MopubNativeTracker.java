/*
 * Hooks into native ads by reflection to report impressions and clicks. attachEventListener gets
 * the NativeAd out of the base ad's current listener, then replaces that listener with a
 * ListenerWrapper that still forwards every call to the original. On each impression or click, the
 * wrapper hands work to onCallbackReceived. That work builds a JSON event from the ad's hash,
 * class name, URL sets and query parameters, and passes it to sendEvent. Reflected fields are
 * cached in static fields shared by every instance. Lookup failures are reported through
 * sendErrorForIntegration and give null, false or partial data.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.BaseNativeAd.NativeEventListener;
import com.mopub.nativeads.ImpressionInterface;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class MopubNativeTracker extends MopubAdEventBuilder {
	
	MopubNativeTracker(DralatecConnector agent) {
		super(agent);
	}

	/**
	 * The NativeAd can only be reached through the current listener, so it is unwrapped first. The
	 * instanceof check stops a repeated call from wrapping an existing wrapper. If unwrapNativeAd
	 * returns null, the next dereference throws and the catch reports it.
	 */
	final void attachEventListener(BaseNativeAd ad) {
		try {
			NativeAd nativeAd = this.unwrapNativeAd(ad);
			NativeEventListener listener = this.getEventListener(nativeAd.getBaseNativeAd());
			if (!(listener instanceof ListenerWrapper)) {
				nativeAd.getBaseNativeAd().setNativeEventListener(new ListenerWrapper(listener, nativeAd));
			}
		} catch (Exception e) {
			this.getAgent().sendErrorForIntegration(
			decode('\ud8ee', 0, 30).intern(),
			decode('\0', 58, 34).intern(),
			decode('\u665e', 53, 5).intern(),
			e);
		}
	}

	/**
	 * Reads the base ad's listener, steps past a ListenerWrapper to the original listener, and
	 * returns the first NativeAd-typed field held by that listener. Returns null on any failure.
	 */
	final NativeAd unwrapNativeAd(BaseNativeAd ad) {
		try {
			NativeEventListener listener = this.getEventListener(ad);
			// reach the original listener behind our own wrapper
			if (listener instanceof ListenerWrapper) {
				listener = ((ListenerWrapper)listener).getDelegate();
			}

			// Looked up once and reused by every instance afterwards.
			if (nativeAdField == null) {
				nativeAdField = this.getAgent().getFirstFieldOfType(listener, NativeAd.class);
				nativeAdField.setAccessible(true);
			}
			return (NativeAd) nativeAdField.get(listener);
		} catch (Exception e) {
			this.getAgent().sendErrorForIntegration(
					decode('\ud8ee', 0, 30).intern(),
					decode('\0', 30, 23).intern(),
					decode('\u665e', 53, 5).intern(),
					e);
			return null;
		}
	}

	/**
	 * Reads the first NativeEventListener-typed field declared on BaseNativeAd from the given ad.
	 * Returns null on failure.
	 */
	private NativeEventListener getEventListener(BaseNativeAd ad) {
		try {
			if (this.listenerField == null) {
				this.listenerField = this.getAgent().getFirstFieldOfType(BaseNativeAd.class, NativeEventListener.class);
				this.listenerField.setAccessible(true);
			}
			return (NativeEventListener) this.listenerField.get(ad);
		} catch (Exception e) {
			this.getAgent().sendErrorForIntegration(
					decode('\ud8ee', 0, 30).intern(),
					decode('\0', 92, 51).intern(),
					decode('\u665e', 53, 5).intern(),
					e);
			return null;
		}
	}

	/**
	 * Returns true only when the first Set field of the ad's BaseNativeAd holds at least one
	 * element. Both event handlers send nothing when this is false.
	 */
	private boolean hasTrackingUrls(NativeAd ad) {
		try {
			if (this.baseAdSetField == null) {
				this.baseAdSetField = this.getAgent().getFirstFieldOfType(BaseNativeAd.class, Set.class);
				this.baseAdSetField.setAccessible(true);
			}
			Set<?> baseAdSet = (Set<?>) this.baseAdSetField.get(ad.getBaseNativeAd());
			return baseAdSet.size() > 0;
		} catch (Exception e) {
			this.getAgent().sendErrorForIntegration(
					decode('\ud8ee', 0, 30).intern(),
					decode('\u6029', 177, 23).intern(),
					decode('\u665e', 53, 5).intern(),
					e);
			return false;
		}
	}

	/**
	 * Fills three objects that the caller owns. trackerParams gets an array of every URL from
	 * getUrlSet(ad, true). For URLs that match either prefix, advertiser data built with the
	 * primary URL is copied into allParams, and two query parameters go into adParams. A later
	 * matching URL replaces earlier adParams values under the same keys. An exception midway keeps
	 * the earlier puts but skips the array entry.
	 */
	@SuppressWarnings("unchecked")
	private void collectTrackingData(NativeAd ad, JSONObject trackerParams, JSONObject adParams, JSONObject allParams) {
		try {
			Set<String> urls = this.getUrlSet(ad, true);
			JSONArray urlArray = new JSONArray();
			if (urls != null) {
				for (String url : urls) {
					urlArray.put(url);
					if (url.startsWith(decode('\0', 200, 20).intern()) || url.startsWith(decode('\0', 220, 21).intern())) {
						this.getAgent().copyJSONEntries(allParams, this.buildAdvertiserJson(url, this.findPrimaryUrl(ad)));
						adParams.put(decode('\0', 241, 9).intern(), this.getAgent().getQueryParameter(url, decode('\0', 250, 12).intern()));
						adParams.put(decode('\0', 262, 15).intern(), this.getAgent().getQueryParameter(url, decode('\ua6b6', 277, 11).intern()));
					}
				}
			}
			// This is stored even when urls is null, so the array can be empty.
			trackerParams.put(decode('\0', 288, 9).intern(), urlArray);
		} catch (Exception e) {
			this.getAgent().sendErrorForIntegration(
					decode('\ud8ee', 0, 30).intern(),
					decode('\u01fe', 297, 33).intern(),
					decode('\u665e', 53, 5).intern(),
					e);
		}
	}

	/**
	 * Returns the first URL from getUrlSet(ad, false) that passes startsWithKey with the given
	 * key, or null. When several URLs match, set iteration order decides which one is returned.
	 */
	private String findPrimaryUrl(NativeAd ad) {
		Set<String> urls = this.getUrlSet(ad, false);
		if (urls != null) {
			for (String url : urls) {
				if (startsWithKey(url, decode('\ud8b4', 385, 3).intern())) {
					return url;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Set<String> getUrlSet(NativeAd ad, boolean flag) {
		try {
			if (nativeAdSetField == null) {
				nativeAdSetField = this.getAgent().getFirstFieldOfType(NativeAd.class, Set.class, 0);
				nativeAdSetField.setAccessible(true);
			}
			Set<?> urls = (Set<?>) nativeAdSetField.get(ad);
			boolean obtainedTrackers = true;
			for (Object o : urls) {
				String url = (String) o;
				if (this.startsWithKey(url, decode('\u482b', 382, 3).intern())) {
					obtainedTrackers = false;
					break;
				}
			}
			if (obtainedTrackers) {
				if (!flag) {
					return (Set<String>) urls;
				}
			} else if (flag) {
				return (Set<String>) urls;
			}
			if (nativeAdSecondSetField == null)  {
				nativeAdSecondSetField = this.getAgent().getFirstFieldOfType(NativeAd.class, Set.class, 1);
				nativeAdSecondSetField.setAccessible(true);
			}
			return (Set<String>) nativeAdSecondSetField.get(ad);
		} catch (Exception e) {
			this.getAgent().sendErrorForIntegration(
					decode('\ud8ee', 0, 30).intern(),
					decode('\0', 330, 52).intern(),
					decode('\u665e', 53, 5).intern(),
					e);
			return null;
		}
	}

	/**
	 * Takes the text starting three characters before the first separator and checks that it
	 * begins with key plus separator, so the key must sit directly before that separator. For
	 * example, with the separator at index 10, the substring starts at 7 and matches when
	 * characters 7 to 9 equal a three-character key. A separator within the first three characters
	 * makes substring throw; the callers' catch blocks report that.
	 */
	private static boolean startsWithKey(String url, String key) {
		if (!url.contains(decode('\0', 388, 1).intern())) {
			return false;
		}
		String interestedPart = url.substring(url.indexOf(decode('\0', 388, 1).intern())-3);
		return interestedPart.startsWith(key+decode('\0', 388, 1).intern());
	}

	/**
	 * Starts an event with the ad's hash code in hex and its runtime class name. If a put fails,
	 * whatever was already added is returned.
	 */
	private JSONObject buildEventJson(BaseNativeAd ad) {
		JSONObject json = new JSONObject();
		try {
			json.put(EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
			json.put(decode('\ubc47', 389, 9).intern(), ad.getClass().getName());
		} catch (Exception e) {
			this.getAgent().sendErrorForIntegration(
					decode('\ud8ee', 0, 30).intern(),
					decode('\0', 398, 40).intern(),
					decode('\u665e', 53, 5).intern(),
					e);
		}
		return json;
	}

	// Decodes a string from the obfuscated character table.
	private static String decode(char seed, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (int) (encodedStrings[offset + i] ^ i * stringKey ^ seed);
		}
		return new String(chars);
	}

	/**
	 * Filled lazily on first use and static, so all tracker instances share one lookup.
	 */
	private static Field listenerField = null;

	private static Field baseAdSetField = null;

	private static Field nativeAdField = null;

	private static Field nativeAdSetField = null;

	private static Field nativeAdSecondSetField = null;

	private static long stringKey = 1045036570989358240L;

	private static char[] encodedStrings = {};

	/**
	 * Stands in for the ad's original listener. It holds the NativeAd only weakly, so the wrapper
	 * stored on the ad adds no strong reference back to it. If the ad has been collected, the
	 * queued work does nothing.
	 */
	final class ListenerWrapper implements NativeEventListener {

		private NativeEventListener delegate;

		private WeakReference<NativeAd> adRef;

		ListenerWrapper(NativeEventListener delegate, NativeAd ad) {
			this.delegate = delegate;
			this.adRef = new WeakReference<NativeAd>(ad);
		}

		/**
		 * The event work is handed off first, then the original listener is called, whether or not
		 * that work has run yet.
		 */
		@Override
		public final void onAdImpressed() {
			MopubNativeTracker.this.onCallbackReceived(new CallbackSafeRunnable() {
				@Override
				public final void safeRun() {
					NativeAd ad = ListenerWrapper.this.adRef.get();

					if (ad != null) {
						if (getOuter().hasTrackingUrls(ad)) {
							JSONObject json = getOuter().buildEventJson(ad.getBaseNativeAd());
							try {
								// The timestamp is the current time minus the ad's minimum viewed
								// time. For example, a current time of 10000 ms with a minimum of
								// 1000 ms stores 9000.
								if (ad.getBaseNativeAd() instanceof ImpressionInterface) {
									json.put(getOuter().EVENT_KEY_TIMESTAMP,
											getOuter().getAgent().currentTimeInMilis()
											- ((ImpressionInterface)ad.getBaseNativeAd()).getImpressionMinTimeViewed());
								}
							} catch (JSONException e) {
								LogUtils.LogError(decode('\ud8ee', 0, 30).intern(), decode('\0', 143, 34).intern(), e);
							}
							JSONObject trackerParams = new JSONObject();
							JSONObject adParams = new JSONObject();
							JSONObject allParams = new JSONObject();
							getOuter().collectTrackingData(ad, trackerParams, adParams, allParams);
							// Impression events get both the URL array and allParams. Click events
							// merge only allParams.
							getOuter().getAgent().copyJSONEntries(json, trackerParams);
							getOuter().getAgent().copyJSONEntries(json, allParams);
							getOuter().sendEvent(
									getOuter().EVENT_AD_DISPLAYED, 
									getOuter().fillEventFields(
											json, Advertising.AdType.NATIVE, ad.getAdUnitId(), adParams));
						}
					}
				}
			});

			// pass the call to a delegate
			if (this.delegate != null) {
				this.delegate.onAdImpressed();
			}
		}

		@Override
		public final void onAdClicked() {
			MopubNativeTracker.this.onCallbackReceived(new CallbackSafeRunnable() {
				@Override
				public final void safeRun() {
					NativeAd ad = ListenerWrapper.this.adRef.get();
					if (ad != null) {
						if (getOuter().hasTrackingUrls(ad)) {
							JSONObject json = getOuter().buildEventJson(ad.getBaseNativeAd());
							JSONObject trackerParams = new JSONObject();
							JSONObject adParams = new JSONObject();
							JSONObject allParams = new JSONObject();
							getOuter().collectTrackingData(ad, trackerParams, adParams, allParams);
							getOuter().getAgent().copyJSONEntries(json, allParams);
							getOuter().sendEvent(
									getOuter().EVENT_AD_CLICKED,
									getOuter().fillEventFields(
											json, Advertising.AdType.NATIVE, ad.getAdUnitId(), adParams));
						}
					}
				}
			});

			// pass the call to a delegate
			if (this.delegate != null) {
				this.delegate.onAdClicked();
			}
		}

		/**
		 * unwrapNativeAd uses this to reach the original listener behind the wrapper.
		 */
		final NativeEventListener getDelegate() {
			return this.delegate;
		}
		

		/**
		 * Gives the anonymous runnables access to the enclosing tracker's private helpers.
		 */
		final MopubNativeTracker getOuter() {
			return MopubNativeTracker.this;
		}
		
	}
}
