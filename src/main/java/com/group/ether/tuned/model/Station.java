/*
 * An immutable station record: its frequency, stream URL, name, place in the list, and whether its
 * name stays fixed instead of coming from stream tags.
 */
package com.group.ether.tuned.model;

/**
 * One line of the station list: "<frequency> <url> <number> <0|1> <name>".
 */
public class Station {

    private final int frequency;
    private final String url;
    private final String name;
    private final int id;
    private final boolean staticMetadata;

    public Station(int frequency, String url, String name, int id, boolean staticMetadata) {
        this.frequency = frequency;
        this.url = url;
        this.name = name;
        this.id = id;
        this.staticMetadata = staticMetadata;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /**
     * The station's place in the list.
     */
    public int getId() {
        return id;
    }

    /**
     * Such a station keeps its own name; its stream tags are not read.
     */
    public boolean hasStaticMetadata() {
        return staticMetadata;
    }
}
