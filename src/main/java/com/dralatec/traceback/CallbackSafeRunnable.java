package com.dralatec.traceback;

/**
 * A {@link SafeRunnable} that carries a callback from an ad SDK onto the connector's thread.
 */
public abstract class CallbackSafeRunnable extends SafeRunnable {
}
