/*
 * Replaces a static WeakHashMap, found by reflection through the tracker's agent, with a
 * NativeAdMapHook that is given this runnable and the original map; the hook later reaches
 * nativeTracker through this runnable. Any failure while finding or replacing the field is
 * reported through the agent with three labels built by decode, and the field is then left as it
 * was. decode turns int arrays into strings with BlockCipher and the shared decodeKey.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.TBNativeAdViewHelper;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.attribution.BlockCipher;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.WeakHashMap;

/**
 * Helper class for MopubNativeTracker (SafeRunnable)
 *
 */
final class WeakMapHookRunnable extends SafeRunnable {

    private static int flowCounter = 0;
    private static int flowParity = 1;
    /**
     * Shared by every decode call; each call transforms its own clone, so this array stays
     * unchanged between calls.
     */
    private static int[] decodeKey = {-927530403, 921945811, -968836185, -1789136329, 1788247830, -1206828413, -1605033455,
            849535240, 1676020128, -1416227338, -990402243, -707431131, -644606995, 1530372394, -1712493686,
            -2065980696, -16374709, -1007292679};

    /**
     * Package-visible and final so hook code reached through NativeAdMapHook can read the tracker.
     */
    final MopubNativeTracker nativeTracker;

    WeakMapHookRunnable(MopubNativeTracker nativeTracker) {
        this.nativeTracker = nativeTracker;
    }

    @Override
    public final void safeRun() {
        try {
            Field fieldOfType = this.nativeTracker.getAgent().getFirstFieldOfType(TBNativeAdViewHelper.ˏ(), WeakHashMap.class, Modifier.STATIC, 0);
            // The field may not be public, so access is forced before it is read and written.
            fieldOfType.setAccessible(true);
            // A static field is read with a null receiver.
            WeakHashMap weakHashMap = (WeakHashMap) fieldOfType.get(null);
            fieldOfType.set(null, new NativeAdMapHook(this, weakHashMap));
        } catch (Throwable e) {
            // Catching Throwable sends any lookup, access or cast failure to the agent instead of
            // letting it escape safeRun.
            this.nativeTracker.getAgent().sendErrorForIntegration(
                    decode(new int[]{1793359260, 986179058, 2103658795, -835246943, 1328287456,
                    -1216676089, -347882861, -1263543463, -1820234559, 379325436, -1018239105, 1419355682, -1734834435,
                    1134335855, 1395359791, 264254037, 369926279, 939072656}, 36).intern(),
                    decode(new int[]{1051835644, -1000188367, 390461155, 1924025269, -1259038347, 1364385226, 1746562411,
                    -175625114, 1324228224, 147469780, -43055150, 1411459049, -1698517547, 565429572}, 27).intern(),
                    decode(new int[]{-1373442131, 1008347887, 969944669, -262722569}, 5).intern(), e);
            return;
        }
        int next = flowCounter + 119;
        flowParity = next % 128;
        if (next % 2 == 0) {}
    }

    /**
     * Decodes an obfuscated string: each int holds two chars, processed in blocks of four chars.
     */
    private static String decode(int[] encoded, int length) {
        int next = flowParity + 81;
        flowCounter = next % 128;
        char[] block;
        char[] decoded;
        int[] key;
        int index;
        switch (next % 2 != 0 ? 14 : 49) {
            case 49:
                block = new char[4];
                // Each int yields two chars, so 18 ints give 36 chars.
                decoded = new char[encoded.length << 1];
                key = (int[]) decodeKey.clone();
                index = 0;
                break;
            default:
                block = new char[5];
                decoded = new char[encoded.length % 0];
                key = (int[]) decodeKey.clone();
                index = 1;
                break;
        }
        while (true) {
            switch (index < encoded.length ? 0 : 1) {
                case 0:
                    {
                        int step = flowCounter + 35;
                        flowParity = step % 128;
                        if (step % 2 == 0) {}
                        // The high 16 bits come first and the low 16 bits second, so 0x12345678
                        // yields 0x1234 then 0x5678.
                        block[0] = (char) (encoded[index] >> 16);
                        block[1] = (char) encoded[index];
                        block[2] = (char) (encoded[index + 1] >> 16);
                        block[3] = (char) encoded[index + 1];
                        // The block is changed in place and then copied out.
                        BlockCipher.transform(block, key, false);
                        decoded[index << 1] = block[0];
                        decoded[(index << 1) + 1] = block[1];
                        decoded[(index << 1) + 2] = block[2];
                        decoded[(index << 1) + 3] = block[3];
                        // Two ints are used per pass, so an array with an even length is needed;
                        // every caller passes 18, 14 or 4 ints.
                        index += 2;
                        continue;
                    }
                default:
                    // length trims the padding: 14 ints give 28 chars, but only 27 are kept.
                    return new String(decoded, 0, length);
            }
        }
    }
}
