/*
 * Tests that the helper upgrades databases written at versions 1 and 2, and that its favourites
 * and recent-list queries order and trim rows as expected. Each upgrade test first builds an older
 * database file by hand with olderDatabase and closes it. It then opens that file through
 * SQLHelper, which must bring the schema up to date. The other tests start from an empty database.
 */
package asp.emoticons.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLHelperTest {

    /**
     * Robolectric's application gives the database path and the string resources that name each
     * sort order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SQLiteDatabase olderDatabase(int version, String emoTable) {
        // openOrCreateDatabase does not create missing directories, so the parent folder is made
        // first.
        app.getDatabasePath("emoDB").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("emoDB"), null);
        old.execSQL(emoTable);
        // The stored version is what marks the file as older than the helper's current schema.
        old.setVersion(version);
        return old;
    }

    @Test
    public void versionOneFavouritesGetTheirCategoriesAndARecentList() {
        SQLiteDatabase old = olderDatabase(1,
                "CREATE TABLE emoTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, resId TEXT NOT NULL, name TEXT NOT NULL)");
        old.execSQL("INSERT INTO emoTable (resId, name) VALUES (?, ?)", new Object[] {"animal_cat", "Cat"});
        old.execSQL("INSERT INTO emoTable (resId, name) VALUES (?, ?)", new Object[] {"retired_face", "Gone"});
        old.execSQL("INSERT INTO emoTable (resId, name) VALUES (?, ?)", new Object[] {"emoji_117", "Heart"});
        // Closing releases the file before SQLHelper opens the same database.
        old.close();

        SQLHelper db = new SQLHelper(app).openToWrite();
        Cursor favourites = db.queryAll(app.getString(R.string.radio_cate_sett));
        List<String> rows = new ArrayList<>();
        while (favourites.moveToNext()) {
            // Columns 1 to 3 are resId, name and category. The expected rows pair animal_cat with
            // animals, emoji_117 with emoji, and the unrecognised retired_face with void_category.
            rows.add(favourites.getString(1) + "/" + favourites.getString(2) + "/" + favourites.getString(3));
        }
        favourites.close();
        assertEquals(Arrays.asList("animal_cat/Cat/animals", "emoji_117/Heart/emoji", "retired_face/Gone/void_category"), rows);
        db.createEntryTime("emoji_101", "Smile", "emoji");
        // The upgraded database has an empty recent list, so one insert gives exactly one row.
        assertEquals(Arrays.asList("emoji_101"), Ui.names(db.queryAllTime()));
        db.close();
    }

    @Test
    public void versionTwoKeepsItsFavouritesAndGetsARecentList() {
        SQLiteDatabase old = olderDatabase(2, "CREATE TABLE emoTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " resId TEXT NOT NULL UNIQUE ON CONFLICT IGNORE, name TEXT NOT NULL, category TEXT NOT NULL)");
        old.execSQL("INSERT INTO emoTable (resId, name, category) VALUES (?, ?, ?)", new Object[] {"emoji_102", "Grin", "emoji"});
        old.close();

        SQLHelper db = new SQLHelper(app).openToWrite();
        // The version-2 row survives the upgrade with its category already set.
        assertEquals(Arrays.asList("emoji_102"), Ui.names(db.queryAll("_id")));
        db.createEntryTime("emoji_101", "Smile", "emoji");
        assertEquals(Arrays.asList("emoji_101"), Ui.names(db.queryAllTime()));
        db.close();
    }

    @Test
    public void favouritesFollowEachSortOrder() {
        SQLHelper db = new SQLHelper(app).openToWrite();
        db.creaEntry("emoji_101", "Smile", "emoji");
        db.creaEntry("animal_dog", "Dog", "animals");
        db.creaEntry("emoji_117", "Heart", "emoji");
        assertEquals(Arrays.asList("emoji_101", "animal_dog", "emoji_117"),
                Ui.names(db.queryAll(app.getString(R.string.radio_date_sett))));
        // Name order is Dog, Heart, Smile.
        assertEquals(Arrays.asList("animal_dog", "emoji_117", "emoji_101"),
                Ui.names(db.queryAll(app.getString(R.string.radio_name_sett))));
        // Only the first row is checked, because the two emoji rows share a category.
        assertEquals("animal_dog", Ui.names(db.queryAll(app.getString(R.string.radio_cate_sett))).get(0));
        db.close();
    }

    @Test
    public void recentListKeepsTheHundredNewestAndMovesARepeatToTheTop() {
        SQLHelper db = new SQLHelper(app).openToWrite();
        for (int i = 0; i < 130; i++) {
            db.createEntryTime("emo_" + i, "Emo " + i, "emoji");
        }
        db.createEntryTime("emo_50", "Emo 50", "emoji");
        List<String> recent = Ui.names(db.queryAllTime());
        assertEquals(100, recent.size());
        assertEquals("emo_50", recent.get(0));
        assertEquals("emo_129", recent.get(1));
        // Inserting emo_0 to emo_129 and then repeating emo_50 moves emo_50 to the top. It is
        // followed by emo_129 down to emo_51 (79 rows) and then emo_49 down to emo_30 (20 rows),
        // which fills 100. That cut drops emo_29 and everything older.
        assertEquals("emo_30", recent.get(99));
        assertFalse(recent.contains("emo_29"));
        db.close();
    }
}
