/*
 * Holds four instance strings and one shared static string, all built by the private decode
 * routine and interned. The static block sets fallback once, when the class loads. The constructor
 * fills label, token, value and extra the same way. The outcome method joins label, another
 * decoded string and its argument. The decode routine reads a static character table and shift,
 * and two static flags choose which of its three input sources it uses.
 */
package com.dralatec.traceback.attribution;

public final class EncodedStrings {
    private static char[] StaticData = new char[]{};
    private static boolean decodeBytes = true;
    private static boolean decodeChars = true;
    private static int shift = 189;
    /**
     * Set only by the static block, so every caller of getFallback gets the same interned
     * instance.
     */
    private static String fallback;

    private String label;
    private String token;
    private String value;
    private String extra;

    public static String getFallback() {
        return fallback;
    }

    static {
        fallback = decode(null, "", null, 127).intern();
    }

    /**
     * Result is label (empty when null), then the decoded string, then strarg (empty when null),
     * so a null argument never becomes the text "null".
     */
    public String outcome(String strarg) {
        StringBuilder sb = new StringBuilder();
        String prefix = label != null ? label : "";
        sb.append(prefix).append(decode(null, "", null, 127).intern());
        if (strarg == null) {
            strarg = "";
        }
        return sb.append(strarg).toString();
    }

    /**
     * All four fields start with decoded values, and setLabel or setToken can replace two of them
     * later.
     */
    public EncodedStrings() {
        label = decode(null, "", null, 127).intern();
        token = decode(null, "", null, 127).intern();
        value = decode(null, "", null, 127).intern();
        extra = decode(null, "", null, 127).intern();
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Расшифровывает строку по таблице StaticData: из байтов, символов или кодов,
     * взятых в обратном порядке.
     */
    private static String decode(int[] codes, String byteSource, String charSource, int offset) {
        // With decodeBytes true the bytes path runs. Otherwise decodeChars picks chars over codes.
        // Each path reads its input backwards: for a length of 3, result[0] comes from element 2
        // and result[2] from element 0.
        try {
            char[] chars = charSource != null ? charSource.toCharArray() : null;
            byte[] bytes = byteSource != null ? byteSource.getBytes("") : null;
            char[] table = StaticData;
            int tableShift = shift;
            if (!decodeBytes) {
                if (decodeChars) {
                    int length = chars.length;
                    char[] result = new char[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = (char) (table[chars[length - 1 - i] - offset] - tableShift);
                    }
                    return new String(result);
                }
                int length = codes.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[codes[length - 1 - i] - offset] - tableShift);
                }
                return new String(result);
            }
            int length = bytes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                // Byte input adds offset to find the table index, while the char and code paths
                // subtract it.
                result[i] = (char) (table[bytes[length - 1 - i] + offset] - tableShift);
            }
            return new String(result);
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves decode unchanged and undeclared.
            throw EncodedStrings.<RuntimeException>sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
