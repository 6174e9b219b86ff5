/*
 * Runs content-resolver queries and turns only the SQLite error whose message is exactly "unable
 * to open database file" into a logged null cursor; every other SQLiteException is rethrown to the
 * caller.
 */
package com.torlelor.nowsmsmodem;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

public final class SqliteWrapper {

    @SuppressWarnings("unused")
	public static Cursor query(Context context, ContentResolver resolver, Uri uri,
    		String[] projection, String selection, String[] selectionArgs,
    		String sortOrder) {
    	Cursor cursor = null;
    	try {
    		cursor = resolver.query(uri, projection, selection,
    				selectionArgs, sortOrder);
    	} catch (SQLiteException e) {
    		Log.e("SqliteWrapper", "Catch a SQLiteException when query: ", e);
    		handleSqliteException(context, e);
    	}
    	// Null means either that the resolver returned null or that the database could not be
    	// opened.
    	return cursor;
    }

    public static void handleSqliteException(Context context, SQLiteException e) {
    	if (!isUnableToOpenDatabase(e)) {
    		throw e;
    	}
    }

    private static boolean isUnableToOpenDatabase(SQLiteException e) {
    	return e.getMessage().equals("unable to open database file");
    }
}
