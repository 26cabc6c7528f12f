package com.dralatec.traceback;

import com.dralatec.traceback.attribution.GuardedRunnable;

/**
 * A Runnable whose {@link #safeRun()} may throw: {@link GuardedRunnable#run()} logs a failure and keeps it from escaping.
 */
public abstract class SafeRunnable extends GuardedRunnable {
}
