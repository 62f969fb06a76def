package com.garrobex.ddt;

import android.os.Bundle;
import android.os.IBinder;

import com.garrobex.diagnostics.TelemetryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (not vendor code) for the vendor firmware's "telemetry" system service, which this
 * machine lacks. It keeps every report it is sent, so the reports can be looked at.
 */
public class TelemetryServiceStandIn extends TelemetryService.TelemetryServiceStub implements ITelemetryService {

    private final List<Bundle> received = new ArrayList<>();

    public TelemetryServiceStandIn() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized long submitEvent(Bundle data) {
        received.add(data);
        return received.size();
    }

    /** The reports received so far, oldest first. */
    public synchronized List<Bundle> getReceived() {
        return new ArrayList<>(received);
    }
}
