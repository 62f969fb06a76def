package com.garrobex.diagnostics.reporting;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garrobex.diagnostics.TelemetryService;
import com.garrobex.diagnostics.reporting.exceptions.ValidationException;
import com.garrobex.diagnostics.service.Diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds one report of a tracker and submits it to the telemetry service.
 * The report is a Bundle holding "tracker", "version" and "type", followed by the added fields.
 */
public class Builder {

    private final Tracker tracker;
    private final String type;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public Builder(Tracker tracker, String type) {
        this.tracker = tracker;
        this.type = type;
    }

    public Builder addField(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    /**
     * @throws ValidationException if the tracker, the type or a field name is missing
     * @throws RemoteException if the telemetry service is not available or the call fails
     */
    public Result send() throws RemoteException, ValidationException {
        if (tracker == null || TextUtils.isEmpty(tracker.getName()) || TextUtils.isEmpty(type)) {
            throw new ValidationException("A report needs a tracker and a type");
        }

        Bundle data = new Bundle();
        data.putString("tracker", tracker.getName());
        data.putString("version", tracker.getVersion());
        data.putString("type", type);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (TextUtils.isEmpty(field.getKey())) {
                throw new ValidationException("A field needs a name");
            }
            putValue(data, field.getKey(), field.getValue());
        }

        TelemetryService service = Diagnostics.getTelemetryService();
        if (service == null) {
            throw new RemoteException("Unable to bind to telemetry service");
        }
        return new Result(service.submitEvent(data));
    }

    private static void putValue(Bundle data, String key, Object value) {
        if (value instanceof Long) {
            data.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            data.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            data.putBoolean(key, (Boolean) value);
        } else if (value instanceof Double) {
            data.putDouble(key, (Double) value);
        } else {
            data.putString(key, value == null ? null : value.toString());
        }
    }

    /**
     * The answer of the telemetry service: the id it gave the report, negative when refused.
     */
    public static class Result {
        private final long id;

        Result(long id) {
            this.id = id;
        }

        public boolean isSuccess() {
            return id >= 0;
        }
    }
}
