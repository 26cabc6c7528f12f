package com.dralatec.traceback.integrations.mopub;
import com.dralatec.traceback.DralatecConnector;

import java.nio.ByteBuffer;

class MoPubConnector extends DralatecConnector {

    private static int flowState;
    private static int flowSeed;
    private static long decodeKey;
    private static char[] encodedChars;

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
            throw rethrow(undeclared);
        }
    }
}
