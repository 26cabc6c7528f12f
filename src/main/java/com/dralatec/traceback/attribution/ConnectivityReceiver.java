/*
 * Keeps an in-memory connected flag for one application context in step with platform connectivity
 * broadcasts, and republishes each change as a local broadcast. onReceive acts only on an action
 * that matches a decoded string. When the no-connectivity extra is set, it sends
 * NETWORK_UNAVAILABLE and clears the flag on the calling thread. Otherwise a new thread asks
 * isOnline, updates the flag and sends NETWORK_AVAILABLE or NETWORK_UNAVAILABLE. The flag is read
 * and written only through the synchronized isConnected and setConnected, while every method also
 * advances the static counter pair.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.dralatec.traceback.LogUtils;

public final class ConnectivityReceiver extends BroadcastReceiver
{
    /**
     * Assigned once, in the static initializer, before any instance exists; every LogDebug call
     * here uses it as the tag.
     */
    private static String TAG;
    /**
     * Holds the application context taken from the constructor argument, not the argument itself;
     * isOnline looks up the system service through it.
     */
    private Context context;
    /**
     * Accessed only through the synchronized isConnected and setConnected, so a write from the
     * background thread and a read from a caller go through the same instance monitor.
     */
    private boolean connected = false;
    /**
     * Static, so every instance and thread updates the same two counters; each update is reduced
     * modulo 128, e.g. 1 + 27 = 28 gives 28.
     */
    private static int flowPhase = 1;
    private static int flowCounter = 0;
    /**
     * XORed into every decoded character; the final char cast keeps only the low 16 bits of the
     * result.
     */
    private static int decodeKey =
    -162038428;

    static {
        TAG = decodeString('\ufe16', "\0\0\0\0", "", 1177971302, "").intern();
        int step = flowPhase + 27;
        flowCounter = step % 128;
        if (step % 2 != 0) {            int tempVar = 18/0;}
    }

    // Decodes one obfuscated string; cipherTable holds the encoded text, cipherContent the initial cipher state.
    private static String decodeString(char key, String data, String cipherTable,int cipherSeed, String cipherContent) {

        int step = flowCounter + 49;
        flowPhase = step % 128;

        if (step % 2 == 0) {            ((ConnectivityReceiver) null).superHashCode();}


        char[] table =
        (cipherContent != null)? cipherContent.toCharArray():
        null;

        char[] text = null;
        if (cipherTable != null) {
            int tableStep = flowCounter + 35;
            flowPhase = tableStep % 128;
            text = cipherTable.toCharArray();
        }

        char[] specs = null;
        if (data != null) {
            int specStep = flowCounter + 37;
            flowPhase = specStep % 128;
            specs = data.toCharArray();
            if (specStep % 2 == 0) {            ((ConnectivityReceiver) null).superHashCode();}
        }


        // advance mutates these copies in place while the loop runs.
        char[] inst_table=(char[]) table.clone();
        char[] inst_spec=(char[]) specs.clone();

        // The key is mixed into the first state cell and the low 16 bits of the seed are added to
        // the third spec cell, so the same inputs with another key or seed decode differently.
        inst_table[0] ^= key;
        inst_spec[2] += (char) cipherSeed;

        char[] textArray = new char[text.length];

        // Each position first advances the state and then XORs its character with a rotating cell:
        // i = 0 uses cell 3, i = 1 uses cell 0, i = 2 uses cell 1.
        for (int i = 0; i < text.length;++i){
            CipherState.advance(inst_table, inst_spec, i);
            textArray[i] = (char)((long)(text[i]^inst_table[(i+3)%4] )^decodeKey);
        }

        return new String(textArray);
    }

    public ConnectivityReceiver(Context application) {
        context = application.getApplicationContext();
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intents with any other action skip straight to the counter update at the end.
        if (intent.getAction().equals(decodeString('\0', "\0\0\0\0", "", 0, "").intern())) {
            int step = flowCounter + 9;
            flowPhase = step % 128;

            boolean noConnectivity;
            if (step % 2 == 0) {                LogUtils.LogDebug(TAG, decodeString('\u9c08', "\0\0\0\0", "", -2025612861, "").intern());
                // The extra defaults to false when it is absent, so such an intent takes the
                // background-check path.
                noConnectivity = intent.getBooleanExtra(decodeString('\u4a02', "\0\0\0\0", "", 1, "").intern(), false);
            } else {                LogUtils.LogDebug(TAG, decodeString('\u9c08', "\0\0\0\0", "", -2025612861, "").intern());
                noConnectivity = intent.getBooleanExtra(decodeString('\u4a02', "\0\0\0\0", "", 0, "").intern(), false);
            }

            // The return skips both the thread and the trailing counter update.
            if (noConnectivity) {                LogUtils.LogDebug(TAG, decodeString('\u66d9', "\0\0\0\0", "", 13056778, "").intern());
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(BroadcastActions.NETWORK_UNAVAILABLE));
                setConnected(false);
                return;
            }

            // The check runs off the calling thread, so onReceive returns before the result is
            // known. The flag is set before the matching broadcast, so a listener that calls
            // isConnected sees the new value.
            final ConnectivityReceiver receiver = this;
            (new Thread() {
                @Override
                public final void run() {
                    if (receiver.isOnline()) {
                        receiver.setConnected(true);
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(BroadcastActions.NETWORK_AVAILABLE));
                    } else {
                        receiver.setConnected(false);
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(BroadcastActions.NETWORK_UNAVAILABLE));
                    }
                }
            }).start();
        }

        int after = flowCounter + 7;
        flowPhase = after % 128;

        if (after % 2 == 0) {            int tempVar = 50/0;}
    }
    /**
     * Returns the flag under the instance lock.
     */
    public final synchronized boolean isConnected()
    {
        int step = flowPhase + 9;
        flowCounter = step % 128;

        boolean ret;

        if (step % 2 != 0) {            ret = connected;((ConnectivityReceiver) null).superHashCode();} else {        ret = connected;}
        return ret;
    }
    private synchronized void setConnected(boolean value)
    {
        int step = flowPhase + 7;
        flowCounter = step % 128;

        if (step % 2 != 0) {            connected = value;int xx=(62)/0;} else {                connected = value;}

        int after = flowCounter + 79;
        flowPhase = after % 128;

    }
    /**
     * Returns true only when there is an active network and it reports itself connected, and it
     * logs that network's type name. A missing or disconnected network falls through to false.
     */
    public final boolean isOnline() {
        int step = flowPhase + 99;
        flowCounter = step % 128;

        final NetworkInfo activeNetworkInfo =
        ((ConnectivityManager)this.context.getSystemService(decodeString('\0', "\0\0\0\0", "", 0, "").intern())).getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            int check = flowCounter + 7;
            flowPhase = check % 128;

            if (activeNetworkInfo.isConnected()) {
                LogUtils.LogDebug(TAG, new StringBuilder().append(decodeString('\0', "\0\0\0\0", "", 0, "").intern()).append(activeNetworkInfo.getTypeName()).append(decodeString('\0', "\0\0\0\0", "", 1566170293, "").intern()).toString());
                return true;
            }
        }

        boolean isOnline = false;
        int after = flowCounter + 77;
        flowPhase = after % 128;

        if (after % 2 == 0) {            ((ConnectivityReceiver) null).superHashCode();}

        return isOnline;
    }
    private int superHashCode() {
        return super.hashCode();
    }
}
