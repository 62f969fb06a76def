package com.garrobex.diagnostics.reporting.exceptions;

/**
 * Thrown when a report is not complete enough to be sent.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
