package com.garrobex.diagnostics.reporting;

/**
 * Names the app that sends reports: its tracker name and its version.
 */
public class Tracker {

    private final String name;
    private final String version;

    public Tracker(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    String getVersion() {
        return version;
    }
}
