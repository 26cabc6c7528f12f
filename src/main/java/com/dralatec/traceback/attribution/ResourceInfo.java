/*
 * Holds a response body together with a Location that pairs an integer code with a message. The
 * constructor builds that Location from its code and message arguments, and both objects expose
 * their values only through getters.
 */
package com.dralatec.traceback.attribution;

public final class ResourceInfo {
    private String body;
    private Location location;

    public ResourceInfo(String body, int code, String message) {
        this.body = body;
        this.location = new Location(code, message);
    }

    public final String getBody() {
        return body;
    }

    public final Location getLocation() {
        return location;
    }

    public static final class Location {
        private int code;
        private String message;

        public Location(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getCode() {
            return code;
        }

        public final String getMessage() {
            return message;
        }
    }
}
