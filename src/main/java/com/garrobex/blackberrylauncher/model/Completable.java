/*
 * Callback with one method, onComplete, taking no arguments and returning nothing.
 */
package com.garrobex.blackberrylauncher.model;

public interface Completable {

    void onComplete();
}
