package com.lorlavia.app.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper for building selection clauses for {@link SQLiteDatabase}.
 * Each appended clause is combined using {@code AND}.
 */
public class SelectionBuilder {
    /**
     * Table, selection text and arguments build up across calls, so one builder suits a single
     * statement.
     */
    private String table = null;
    private Map<String, String> projectionMap = new HashMap<String, String>();
    private StringBuilder selectionBuffer = new StringBuilder();
    private ArrayList<String> selectionArgList = new ArrayList<String>();
    private String groupBy = null;
    private String having = null;

    /**
     * Sets the table to operate on.
     */
    public SelectionBuilder setTable(String table) {
        this.table = table;
        return this;
    }

    /**
     * Every query, update and delete needs a table first.
     */
    private void checkTableSet() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    /**
     * Append the given selection clause to the internal state. Each clause is
     * surrounded with parenthesis and combined using {@code AND}.
     */
    public SelectionBuilder addSelection(String selection, String... selectionArgs) {
        // An empty clause with arguments throws, because the arguments would not match any
        // placeholders.
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException(
                        "Valid selection required when including arguments=");
            }

            // Shortcut when clause is empty
            return this;
        }

        // Each clause is wrapped in parentheses before AND is added, which keeps OR inside a
        // clause grouped. Example: "a=?" and "b=? OR c=?" give "(a=?) AND (b=? OR c=?)".
        if (selectionBuffer.length() > 0) {
            selectionBuffer.append(" AND ");
        }

        selectionBuffer.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // Arguments are kept in the same order as the clauses, matching the order of the ?
            // placeholders.
            Collections.addAll(selectionArgList, selectionArgs);
        }
        return this;
    }

    /**
     * Changes the caller's array in place; columns with no entry in the map stay as they are.
     */
    private void mapColumns(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            final String target = projectionMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }

    public String getSelection() {
        return selectionBuffer.toString();
    }

    public String[] getSelectionArgs() {
        return selectionArgList.toArray(new String[selectionArgList.size()]);
    }

    /**
     * Execute query using the current internal state as {@code WHERE} clause.
     */
    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy,
                         String limit) {
        checkTableSet();
        // Null columns select all columns and skip the mapping.
        if (columns != null) mapColumns(columns);
        Logger.logVerbose(256, "query(columns=" + Arrays.toString(columns) + ", distinct=" + distinct + ") " + this);
        return db.query(distinct, table, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    /**
     * Execute update using the current internal state as {@code WHERE} clause.
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        checkTableSet();
        Logger.logVerbose(256, "update() " + this);
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    /**
     * Execute delete using the current internal state as {@code WHERE} clause.
     */
    public int delete(SQLiteDatabase db) {
        checkTableSet();
        Logger.logVerbose(256, "delete() " + this);
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + table + ", selection=" + getSelection()
                + ", selectionArgs=" + Arrays.toString(getSelectionArgs())
                + "projectionMap = " + projectionMap + " ]";
    }
}
