/*
 * Finds the Kochava tracker instance through its static self-typed field, searches that object for
 * the field holding an attribution listener, and replaces the listener with a wrapper that reports
 * attribution to the sink before forwarding to the original. The update-listener interface is
 * tried first and the older listener interface is the fallback. Errors in the search, cast or swap
 * are caught and logged. Running again is harmless, because a listener that is already a wrapper
 * is left in place.
 */
package com.dralatec.traceback.attribution;

import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The listener install task.
 */
final class ListenerInstallTask extends SafeRunnable {

    private KochavaAttributionBridge owner;
    private TracebackManager attributionSink;

    ListenerInstallTask(KochavaAttributionBridge owner, TracebackManager attributionSink) {
        this.owner = owner;
        this.attributionSink = attributionSink;
    }

    /**
     * Replaces the Kochava attribution listener with a wrapper that reports attribution
     * and forwards to the original listener.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void safeRun() {

        try {
            Class trackerClass = Tracker.class;
            // Find the tracker's static instance field by its type
            Field trackerField = TraceUtils.findFieldOfTypeInClass(trackerClass, trackerClass);
            // The field may be non-public, so access checks are lifted first; the null receiver
            // reads it as a static field.
            trackerField.setAccessible(true);
            Object tracker = trackerField.get(null);

            final List<String> prefixes = Arrays.asList(KochavaAttributionBridge.decode(null, "", null, 127).intern());

            FieldGetter fieldGetter = new FieldListGetter(owner);

            // hasUpdateListener goes through the bridge variant, so with LegacyClassLookup a
            // failed name lookup sends control to the older interface branch.
            if (owner.hasUpdateListener()) {
                ObjectFieldChecker checker = new UpdateListenerFieldChecker(owner);
                ObjectField listenerField = FieldFinder.getInstance().find(
                        tracker, checker, fieldGetter, prefixes, 4, false);
                if (listenerField != null) {

                    // The stored listener may be null; it is still wrapped, and the wrapper then
                    // only reports without forwarding.
                    AttributionUpdateListener listener = (AttributionUpdateListener)listenerField.getValue();
                    // Each retry posts this task again, so without this check a wrapper would wrap
                    // a wrapper and every update would be reported twice.
                    if (!(listener instanceof KochavaAttributionBridge.UpdateListenerWrapper)) {
                        // The wrapper is an inner class of the bridge, so it is created through
                        // the owner instance.
                        KochavaAttributionBridge.UpdateListenerWrapper wrapper = owner.new UpdateListenerWrapper(listener, attributionSink);
                        listenerField.setValue(wrapper);
                    }
                }
            }
            else if (owner.hasListener()) {
                // Reached only when the update interface is not available, so this branch installs
                // the single-callback wrapper.
                ObjectFieldChecker checker = new ListenerFieldChecker(owner);
                ObjectField listenerField = FieldFinder.getInstance().find(
                        tracker, checker, fieldGetter, prefixes, 4, false);
                if (listenerField != null) {

                    AttributionListener listener = (AttributionListener)listenerField.getValue();
                    if (!(listener instanceof KochavaAttributionBridge.ListenerWrapper)) {
                        KochavaAttributionBridge.ListenerWrapper wrapper = owner.new ListenerWrapper(listener, attributionSink);
                        listenerField.setValue(wrapper);
                    }
                }
            }
            else {
                // Neither interface can be loaded, so there is nothing to hook and nothing is
                // logged.
                return; // No class available to Traceback
            }

        }
        catch (Throwable t) {

            // Covers a tracker class with no self-typed field, failed reflective reads or writes,
            // and a field value of the wrong type.
            TraceLogger.logWithData(KochavaAttributionBridge.decode(null, "", null, 127).intern(),
                    KochavaAttributionBridge.decode(null, "", null, 127).intern(),
                    KochavaAttributionBridge.decode(null, "", null, 127).intern(),
                    t, null);
        }
    }
}
