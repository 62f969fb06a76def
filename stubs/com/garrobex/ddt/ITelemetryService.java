package com.garrobex.ddt;

import com.garrobex.diagnostics.TelemetryService;

/**
 * Stand-in (not vendor code): the name of the vendor firmware's telemetry AIDL interface, whose
 * descriptor com.garrobex.diagnostics.TelemetryService uses. A binder registered under this
 * interface answers TelemetryService.asInterface with its local object.
 */
public interface ITelemetryService extends TelemetryService {
}
