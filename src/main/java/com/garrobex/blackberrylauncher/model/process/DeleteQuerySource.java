package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;

import java.util.List;

/**
 * Provides access to the list of delete queries
 */
public interface DeleteQuerySource {
    /**
     * Delete operations gathered so far.
     */
    List<DatabaseOperation> getDeleteQueries();
}
