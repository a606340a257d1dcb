/*
 * Runs three start-up scenarios through AppFlow under Robolectric, each on a fresh app. The first
 * checks the database copy and the language screen. The second checks that a language choice
 * previews, is saved and survives a restart. The third rewinds the stored database version, then
 * checks that user rows survive the next start and the version is brought up to date.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The first start, the choice of a language, and the start after an update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartCopiesTheDatabaseAndAsksForTheLanguage() throws Exception {
        Activity current = AppFlow.start();
        assertEquals(LanguageActivity.class, current.getClass());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("database.db").exists());
        Spinner languages = current.findViewById(R.id.account_lang);
        // The language spinner offers exactly two entries.
        assertEquals(2, languages.getCount());
    }

    @Test
    public void chosenLanguagePreviewsSavesAndIsKept() throws Exception {
        Activity current = AppFlow.start();
        TextView description = current.findViewById(R.id.app_description);
        String first = description.getText().toString();
        // Picking position 1 changes the description at once, before anything is saved.
        AppFlow.pick(current, "account_lang", 1);
        String second = description.getText().toString();
        assertNotEquals(first, second);

        current = AppFlow.tap(current, "btn_change_lang");
        assertEquals(LogInActivity.class, current.getClass());
        // A new start skips the language screen, and the app's resources now return the previewed
        // text.
        assertEquals(LogInActivity.class, AppFlow.start().getClass());
        assertEquals(second, RuntimeEnvironment.getApplication().getString(R.string.app_description));
    }

    @Test
    public void startAfterAnUpdateMergesTheOldDatabase() throws Exception {
        // A language is chosen first so that the later start goes past the language screen.
        AppFlow.tap(AppFlow.start(), "btn_change_lang");
        File file = RuntimeEnvironment.getApplication().getDatabasePath("database.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Setting db_version to '0' and adding client c1 create the state that the next start
            // must merge.
            db.execSQL("UPDATE appConfig SET value = '0' WHERE name = 'db_version'");
            ContentValues client = new ContentValues();
            client.put("id", "c1");
            client.put("name", "Kept client");
            db.insert("cnpr_clients", null, client);
        }

        assertEquals(LogInActivity.class, AppFlow.start().getClass());

        // After that start, the stored version equals the app's db_version string and client c1 is
        // still there.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor version = db.rawQuery("SELECT value FROM appConfig WHERE name = 'db_version'", null);
             Cursor client = db.rawQuery("SELECT name FROM cnpr_clients WHERE id = 'c1'", null)) {
            assertTrue(version.moveToFirst());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.db_version), version.getString(0));
            assertTrue(client.moveToFirst());
            assertEquals("Kept client", client.getString(0));
        }
    }
}
