package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Tracing Activity States
 */
public abstract class AppState {
    private static AppState instance;
    private static long decodeKey;

    static {
        AppState.decodeKey = 101023455422684744L;
    }

    private Context appContext;
    private List<ActivityCallback> listeners;
    boolean changingConfigurations;

    AppState(final Application application, final Activity activity) {
        super();
        this.changingConfigurations = false;
        if (application != null) {
            this.appContext = application.getApplicationContext();
        } else if (activity != null) {
            this.appContext = activity.getApplicationContext();
        }
        this.listeners = new ArrayList<ActivityCallback>();
    }

    public static AppState getInstance(final Application application, final Activity activity) {
        if (AppState.instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                AppState.instance = new ActivityLifecycleTracker(application, activity);
            } else {
                AppState.instance = new ProcessPollingTracker(application, activity);
                LogUtils.LogDebug(decodeText("").intern(), decodeText("").intern());
            }
        }
        return AppState.instance;
    }

    public abstract void release();

    public abstract boolean isForeground();

    public abstract Activity getCurrentActivity();

    protected final Context getContext() {
        return this.appContext;
    }

    public final void addListener(final ActivityCallback listener) {
        this.listeners.add(listener);
    }

    protected final List<ActivityCallback> getListeners() {
        return new ArrayList<ActivityCallback>(this.listeners);
    }

    private static String decodeText(final String s) {
        final char[] key = s != null ? s.toCharArray() : null;
        final char[] data = CharCipher.transform(AppState.decodeKey, key);
        int i = 4;
        while (i < data.length) {
            final int offset = i - 4;
            data[i] = (char)(data[i] ^ data[i % 4] ^ offset * AppState.decodeKey);
            ++i;
        }
        return new String(data, 4, data.length - 4);
    }


    static final class ProcessPollingTracker extends AppState {
        private static long localDecodeKey;

        static {
            ProcessPollingTracker.localDecodeKey = 4618892329569096891L;
        }

        ProcessPollingTracker(final Application application, final Activity activity) {
            super(application, activity);
        }

        @Override
        public final Activity getCurrentActivity() {
            return null;
        }

        @Override
        public final boolean isForeground() {
            final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) this.getContext().getSystemService(decodeLocalText("").intern())).getRunningAppProcesses();
            if (runningAppProcesses != null) {
                final String packageName = this.getContext().getPackageName();
                final Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
                while (iterator.hasNext()) {
                    final ActivityManager.RunningAppProcessInfo runningAppProcessInfo = iterator.next();
                    if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (!runningAppProcessInfo.processName.equals(packageName)) {
                            continue;
                        }
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        @Override
        public final void release() {
        }

        private static String decodeLocalText(final String s) {
            final char[] key = s != null ? s.toCharArray() : null;
            final char[] data = CharCipher.transform(ProcessPollingTracker.localDecodeKey, key);
            int i = 4;

            while (i < data.length) {
                final int offset = i - 4;
                data[i] = (char)(data[i] ^ data[i % 4] ^ offset * ProcessPollingTracker.localDecodeKey);
                ++i;
            }
            return new String(data, 4, data.length - 4);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final  class ActivityLifecycleTracker extends AppState implements Application.ActivityLifecycleCallbacks {
        private static char[] keyChars;
        private static char keyChar;

        static {
            ActivityLifecycleTracker.keyChars = new char[]{};
            ActivityLifecycleTracker.keyChar = '\u0006';
        }

        private WeakReference<Activity> currentActivityRef;
        private WeakReference<Application> applicationRef;
        private Map<Activity, Boolean> startedActivities;

        ActivityLifecycleTracker(final Application application, final Activity activity) {
            super(application, activity);
            final Application app = application != null ? application : activity.getApplication();
            this.startedActivities = new WeakHashMap<Activity, Boolean>();
            this.applicationRef = new WeakReference<Application>(app);
            if (activity != null) {
                this.currentActivityRef = new WeakReference<Activity>(activity);
                DeviceInfoCollector.putScreenMetrics(activity);
                synchronized (this) {
                    this.startedActivities.put(activity, Boolean.TRUE);
                }
            }
            app.registerActivityLifecycleCallbacks(this);
        }

        @Override
        public final Activity getCurrentActivity() {
            if (this.currentActivityRef != null) {
                return this.currentActivityRef.get();
            }
            return null;
        }

        @Override
        public final synchronized boolean isForeground() {
            if (this.startedActivities.size() > 0) {
                return true;
            }
            return false;
        }

        @Override
        public final void release() {
            if (this.applicationRef != null) {
                final Application application = this.applicationRef.get();
                if (application != null) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }
        }

        private void broadcastEvent(final Activity activity, final String action, final Bundle bundle) {
            LogUtils.LogDebug(decode("", 17, (byte) 94).intern(), decode("", 23, (byte) 95).intern() + action + decode("", 5, (byte) 27).intern() + activity);
            try {
                final Intent intent = new Intent(action).putExtra(EventKeys.EXTRA_ACTIVITY_INFO, new JSONObject().put(EventKeys.KEY_CLASS_NAME, activity.getClass().getName()).toString()).putExtra(EventKeys.EXTRA_ARG_PREFIX + 0, TraceUtils.storePending(activity, action));
                if (bundle != null) {
                    intent.putExtra(EventKeys.EXTRA_ARG_PREFIX + 1, TraceUtils.storePending(bundle, action));
                }
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            } catch (JSONException ex) {
                LogUtils.LogError(decode("", 17, (byte) 94).intern(), decode("", 21, (byte) 81).intern() + ex.getLocalizedMessage());
            }
        }

        @Override
        public final void onActivityCreated(final Activity activity, final Bundle bundle) {
            synchronized (AppState.class) {
                if (this.currentActivityRef == null) {
                    this.currentActivityRef = new WeakReference<>(activity);
                    DeviceInfoCollector.putScreenMetrics(activity);
                    AppState.class.notifyAll();
                }
            }
            this.broadcastEvent(activity, EventKeys.ACTIVITY_CREATED, bundle);
        }

        @Override
        public final void onActivityDestroyed(final Activity activity) {
            this.broadcastEvent(activity, EventKeys.ACTIVITY_DESTROYED, null);
        }

        @Override
        public final void onActivityPaused(final Activity activity) {
            this.broadcastEvent(activity, EventKeys.ACTIVITY_PAUSED, null);
        }

        @Override
        public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
            this.broadcastEvent(activity, EventKeys.ACTIVITY_SAVE_INSTANCE_STATE, bundle);
        }

        @Override
        public final void onActivityStopped(final Activity activity) {
            this.broadcastEvent(activity, EventKeys.ACTIVITY_STOPPED, null);
            this.changingConfigurations = activity.isChangingConfigurations();
            int size = -1;
            synchronized (this) {
                if (this.startedActivities.remove(activity) != null && !activity.getLocalClassName().equals(decode("", 43, (byte) 52).intern())) {
                    size = this.startedActivities.size();
                }

            }

            if (size >= 0) {
                if (size == 0 && !this.changingConfigurations) {
                    LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent(EventKeys.APP_BACKGROUND));
                    for (final ActivityCallback activityCallback : this.getListeners()) {
                        activityCallback.onBackground();
                    }

                    LogUtils.LogDebug(decode("", 17, (byte) 94).intern(), decode("", 17, (byte) 47).intern());
                } else {
                    LogUtils.LogDebug(decode("", 17, (byte) 94).intern(), decode("", 16, (byte) 14).intern());
                }
            }
        }

        @Override
        public final void onActivityStarted(final Activity activity) {
            if (this.currentActivityRef == null) {
                this.currentActivityRef = new WeakReference<Activity>(activity);
                DeviceInfoCollector.putScreenMetrics(activity);
            }
            synchronized (this) {
                this.startedActivities.put(activity, Boolean.TRUE);
            }
            this.broadcastEvent(activity, EventKeys.ACTIVITY_STARTED, null);
            if (!activity.getLocalClassName().equals(decode("", 43, (byte) 52).intern())) {
                synchronized (this) {
                    if (this.startedActivities.size() == 1 && !this.changingConfigurations) {
                        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent(EventKeys.APP_FOREGROUND));
                        for (final ActivityCallback activityCallback : this.getListeners()) {
                            activityCallback.onForeground();
                        }

                        LogUtils.LogDebug(decode("", 17, (byte) 94).intern(), decode("", 17, (byte) 102).intern());
                    } else {
                        LogUtils.LogDebug(decode("", 17, (byte) 94).intern(), decode("", 16, (byte) 14).intern());
                    }
                }
            }
        }

        @Override
        public final void onActivityResumed(final Activity activity) {
            this.currentActivityRef = new WeakReference<Activity>(activity);
            DeviceInfoCollector.putScreenMetrics(activity);
            this.broadcastEvent(activity, EventKeys.ACTIVITY_RESUMED, null);
        }

        private static String decode(String s, final int count, final byte shift) {
            final char[] key = s != null ? s.toCharArray() : null;
            final char[] trace = ActivityLifecycleTracker.keyChars;
            final char keyChar = ActivityLifecycleTracker.keyChar;
            final char[] array = new char[count];
            int length;
            int pairLength;
            if (count % 2 != 0) {
                length = count - 1;
                array[length] = (char)(key[length] - shift);
                pairLength = length;
            } else {
                pairLength = count;
            }
            if (pairLength > 1) {
                for (int i = 0; i < pairLength; i+=2) {
                    final char c = key[i];
                    final char c2 = key[i + 1];
                    if (c == c2) {
                        array[i] = (char)(c - shift);
                        array[i + 1] = (char)(c2 - shift);
                    } else {
                        final int divide = GridMath.divide(c, keyChar);
                        final int remainder = GridMath.remainder(c, keyChar);
                        final int divide2 = GridMath.divide(c2, keyChar);
                        final int remainder2 = GridMath.remainder(c2, keyChar);
                        if (remainder == remainder2) {
                            final int wrapIndex = GridMath.wrapIndex(divide, keyChar);
                            final int wrapIndex2 = GridMath.wrapIndex(divide2, keyChar);
                            final int multiplyAdd = GridMath.multiplyAdd(wrapIndex, remainder, keyChar);
                            final int multiplyAdd2 = GridMath.multiplyAdd(wrapIndex2, remainder2, keyChar);
                            array[i] = trace[multiplyAdd];
                            array[i + 1] = trace[multiplyAdd2];
                        } else if (divide == divide2) {
                            final int wrapIndex3 = GridMath.wrapIndex(remainder, keyChar);
                            final int wrapIndex4 = GridMath.wrapIndex(remainder2, keyChar);
                            final int multiplyAdd3 = GridMath.multiplyAdd(divide, wrapIndex3, keyChar);
                            final int multiplyAdd4 = GridMath.multiplyAdd(divide2, wrapIndex4, keyChar);
                            array[i] = trace[multiplyAdd3];
                            array[i + 1] = trace[multiplyAdd4];
                        } else {
                            final int multiplyAdd5 = GridMath.multiplyAdd(divide, remainder2, keyChar);
                            final int multiplyAdd6 = GridMath.multiplyAdd(divide2, remainder, keyChar);
                            array[i] = trace[multiplyAdd5];
                            array[i + 1] = trace[multiplyAdd6];
                        }
                    }
                }
            }
            s = new String(array);
            return s;
        }
    }
}
