/*
 * Groups two enums that map ad types and advertiser id types to fixed int codes, which getValue
 * returns.
 */
package com.dralatec.traceback;

/**
 * The kinds of ad and of advertiser id that the library reports.
 */
public final class Advertising {

    public enum AdType {
        /**
         * fromInt relies on these codes, 0 to 4, being distinct.
         */
        BANNER(0), REWARDED_VIDEO(1), NATIVE(2), NATIVE_HTML(3), EXTERNAL(4);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Returns the type with the value, or null for an unknown value. */
        public static AdType fromInt(int value) {
            // Linear scan over the values: fromInt(3) returns NATIVE_HTML, and fromInt(7) returns
            // null, which callers must check.
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(0), DOMAIN(1), AMAZON_ID(2);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
