/*
 * Opens a test database through EventRegistry, then registers an interface whose @_DB_TABLE name
 * and String constants describe a table. It writes the same key twice through insertOrUpdate and
 * expects one row that holds the second text. Registration comes after the database is opened.
 */
package android.nirvana.core.cache.core.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.cache.annotation._DB_TABLE;
import android.nirvana.core.cache.core.db.database.DefaultSQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.EventRegistry;

@RunWith(RobolectricTestRunner.class)
public class SQLiteOpenManagerTest {

    /**
     * The constants' values are the column names; the raw query below uses them literally.
     */
    @_DB_TABLE(name = "_tb_notes")
    interface NoteColumns {
        String KEY = "_key";
        String TEXT = "_text";
    }

    @Test
    public void declaredTableIsCreatedAndInsertOrUpdateKeepsOneRowPerKey() {
        EventRegistry.getInstance().openDatabase(RuntimeEnvironment.getApplication(), "db_test.db", 1,
                new DefaultSQLiteOpenHelper.Builder());
        // The supplier returns a new mutable list holding only the one table interface.
        EventRegistry.getInstance().register(() -> new ArrayList<>(Collections.singletonList(NoteColumns.class)));

        SQLiteOpenManager db = SQLiteOpenManager.getInstance();
        for (String text : new String[]{"first", "second"}) {
            ContentValues values = new ContentValues();
            values.put(NoteColumns.KEY, "k1");
            values.put(NoteColumns.TEXT, text);
            // The where clause "_key=?" is bound to "k1". The first pass has no matching row, and
            // the second pass finds the row the first one wrote.
            db.insertOrUpdate("_tb_notes", values, NoteColumns.KEY + "=?", new String[]{"k1"});
        }

        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor cursor = db.rawQuery("SELECT _text FROM _tb_notes WHERE _key = ?", new String[]{"k1"})) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("second", cursor.getString(0));
        }
    }
}
