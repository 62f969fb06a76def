/*
 * Marker type with no data or behaviour.
 */
package com.garrobex.blackberrylauncher.events;

public class NoOpEvent {
}
