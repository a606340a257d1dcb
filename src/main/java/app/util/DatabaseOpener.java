/*
 * Builds an AppDatabaseHelper and calls open() on it before returning it.
 */
package app.util;

import android.content.Context;

public final class DatabaseOpener {
    public static AppDatabaseHelper openDatabase(Context context) {
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        return db;
    }
}
