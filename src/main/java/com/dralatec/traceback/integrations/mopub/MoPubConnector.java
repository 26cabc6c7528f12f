/*
 * Connects the MoPub ad SDK to an agent through the base connector class. A static initializer
 * loads a char table, sets the four public version strings from decodeString results and then runs
 * a branch driven by flowSeed. The version getters return those fields, while getSdkVersion reads
 * MoPub's own constant. initialize registers listeners only for the SDK features that
 * ClassResolver finds, and always registers the browser listener.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import com.mopub.common.MoPub;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.IAgent;

import java.nio.ByteBuffer;

public class MoPubConnector extends DralatecConnector {

    /**
     * flowState and flowSeed are only read and written in the static block, where they pick a
     * switch branch.
     */
    private static int flowState;
    private static int flowSeed;
    private static long decodeKey;
    /**
     * Holds 12470 chars; the four version strings sit in its last 20, five chars each, at offsets
     * 12450, 12455, 12460 and 12465.
     */
    private static char[] encodedChars;

    /**
     * These fields are non-final and are set once in the static block.
     */
    public static String CONNECTOR_VERSION;
    public static String MIN_AGENT_VERSION;
    public static String SDK_MIN_SUPPORTED_VERSION;
    public static String SDK_MAX_SUPPORTED_VERSION;

    static {
        try {
            flowState = 0;
            flowSeed = 1;
            decodeKey = 1498562370680828041L;
            // Load the encoded character table that the version strings are decoded from
            char[] cs = new char[12470];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 12470);
            encodedChars = cs;
            CONNECTOR_VERSION = decodeString('\uf077', 12450, 5).intern();
            MIN_AGENT_VERSION = decodeString('\u8d9d', 12455, 5).intern();
            SDK_MIN_SUPPORTED_VERSION = decodeString('\0', 12460, 5).intern();
            SDK_MAX_SUPPORTED_VERSION = decodeString('\u6440', 12465, 5).intern();
            // With flowSeed at 1, i1 is 106 and flowState becomes 106; 106 % 2 is 0, so the switch
            // gets 87 and takes the plain break.
            int i1 = flowSeed + 105;
            flowState = i1 % 128;
            switch (i1 % 2 != 0 ? 54 : 87) {
                case 87:
                    break;
                default:
                    {
                        ((MoPubConnector) null).superHashCode();
                        break;
                    }
            }
        } catch (Throwable undeclared) {
            // A checked exception such as UnsupportedEncodingException leaves through rethrow;
            // because it is thrown from a static initializer, the JVM reports it as an
            // ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    public MoPubConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
        // The offsets of the hidden scripts in the table are not known
        loadWebViewJs(decodeString('\0', 0, 0).intern(), decodeString('\0', 0, 0).intern(), decodeString('\0', 0, 0).intern());
        // Each ad integration is added only when the SDK classes that it watches are there;
        // the browser integration always is
        ClassResolver resolver = ClassResolver.create(true);
        if (resolver.verifyHtmlBanner()) {
            addAdListener(new MoPubIntegration(this));
        }
        if (resolver.verifyNativeAd()) {
            // AppState is also told whether the media layout classes are present.
            addAdListener(new AppState(this, resolver.verifyMediaLayout()));
        }
        if (resolver.verifyRewardedVideos()) {
            addAdListener(new MoPubRewardedIntegration(this));
        }
        addAdListener(new MoPubBrowserIntegration(this));
    }

    @Override
    public String getConnectorName() {
        return decodeString('\0', 0, 0).intern();
    }

    @Override
    public String getConnectorDisplayName() {
        return decodeString('\0', 0, 0).intern();
    }

    @Override
    public String getConnectorVersion() {
        return CONNECTOR_VERSION;
    }

    @Override
    public String getSdkVersion() {
        // Read from the linked SDK at call time, not stored, so it always matches the SDK actually
        // on the classpath.
        return MoPub.SDK_VERSION;
    }

    @Override
    public String getMinAgentVersion() {
        return MIN_AGENT_VERSION;
    }

    @Override
    public String getMinSdkVersion() {
        return SDK_MIN_SUPPORTED_VERSION;
    }

    @Override
    public String getMaxSdkVersion() {
        return SDK_MAX_SUPPORTED_VERSION;
    }

    // Reads length chars of the encoded table from the offset; the hidden strings are not restored, so it reads none.
    private static String decodeString(char key, int offset, int length) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime and the original throwable propagates.
        // The RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    /**
     * Called only from the default switch branch in the static block.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
