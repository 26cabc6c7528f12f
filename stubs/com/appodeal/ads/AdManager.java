// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The manager of native ads, and the base of the other managers: each keeps the calls it got, in order.
 */
public class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    private final List<Call> calls = new ArrayList<Call>();

    protected AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void onClicked(int placementId, AdView target) {
        record("onClicked", placementId, target);
    }

    public void onFailedToLoad(int placementId, int requestId, AdView target) {
        record("onFailedToLoad", placementId, requestId, target);
    }

    /**
     * The calls this manager got, oldest first (the list itself: a test may clear it).
     */
    public List<Call> getCalls() {
        return calls;
    }

    protected final void record(String method, Object... args) {
        calls.add(new Call(method, Arrays.asList(args)));
    }

    /**
     * One call: the method's name and its arguments, in order.
     */
    public record Call(String method, List<Object> args) {
    }
}
