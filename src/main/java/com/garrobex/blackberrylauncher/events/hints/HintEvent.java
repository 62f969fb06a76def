package com.garrobex.blackberrylauncher.events.hints;

/** Generic Hint Base class */
public abstract class HintEvent {
}
