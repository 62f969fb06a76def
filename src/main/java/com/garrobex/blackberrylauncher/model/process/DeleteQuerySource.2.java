package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;

import java.util.List;

/**
 * Supplies the database operations to run for collected items.
 */
public interface DeleteQuerySource {
    public List<DatabaseOperation> getDeleteQueries();
}
