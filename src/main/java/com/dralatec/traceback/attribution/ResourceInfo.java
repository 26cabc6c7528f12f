package com.dralatec.traceback.attribution;

public final class ResourceInfo {
    private String name;
    private Location location;

    public ResourceInfo(String name, int index, String label) {
        this.name = name;
        this.location = new Location(index, label);
    }

    public final String getName() {
        return name;
    }

    public final Location getLocation() {
        return location;
    }

    public static final class Location {
        private int index;
        private String label;

        public Location(int index, String label) {
            this.index = index;
            this.label = label;
        }

        public final int getIndex() {
            return index;
        }

        public final String getLabel() {
            return label;
        }
    }
}
