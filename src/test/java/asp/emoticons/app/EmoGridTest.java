/*
 * Opens EmoGrid the way the main list does, from row 0. The tests check its tiles, its preview,
 * the enlarged dialog, the share button and the add-to-favourites button. The @Before method marks
 * external storage as mounted and calls Ui.runTasksInline before any activity is built, because
 * sharing writes its JPEG there. Share results are read from the file, the chooser intent, the
 * shared preferences and the recent table. Add results are read from the favourites table and the
 * notification manager.
 */
package asp.emoticons.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmoGridTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EmoGrid grid;

    @Before
    public void openFacesCategory() {
        // Storage must already report mounted when a share runs, since FileUtils writes the JPEG
        // under the external storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Ui.runTasksInline();
        Activity main = Robolectric.buildActivity(EmoActivity.class).setup().get();
        Ui.tap((ListView) main.findViewById(R.id.list_main), 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        // EmoGrid is built from the intent the main activity actually started, so it gets the same
        // extras a real tap on row 0 sends.
        grid = Robolectric.buildActivity(EmoGrid.class, started).setup().get();
    }

    private void tapTile(int position) {
        Ui.tap((GridView) grid.findViewById(R.id.grid), position);
    }

    @Test
    public void gridShowsTheCategoryAndATapFillsThePreview() {
        GridView gv = grid.findViewById(R.id.grid);
        // Row 0's category holds three tiles. Tile 2 is Heart, drawn from emoji_117.
        assertEquals(3, gv.getAdapter().getCount());
        View tile = Ui.row(gv, 2);
        assertEquals("Heart", ((TextView) tile.findViewById(R.id.tvTasselloTitolo)).getText().toString());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.ivTassello).getVisibility());

        // Before any tile is selected, share and add are disabled and tapping the preview opens no
        // dialog.
        assertFalse(grid.findViewById(R.id.btn_grid_share).isEnabled());
        assertFalse(grid.findViewById(R.id.btn_grid_add_pref).isEnabled());
        grid.findViewById(R.id.is_grid).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        tapTile(2);
        assertEquals("Heart", ((TextView) grid.findViewById(R.id.tv_grid_descr)).getText().toString());
        assertTrue(grid.findViewById(R.id.btn_grid_share).isEnabled());
        assertTrue(grid.findViewById(R.id.btn_grid_add_pref).isEnabled());

        grid.findViewById(R.id.is_grid).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        assertTrue(big.isShowing());
        assertEquals(R.drawable.emoji_117,
                shadowOf(((ImageView) big.findViewById(R.id.big_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareWritesTheJpegAtTheStoredQualityAndOffersIt() throws Exception {
        // Quality 50 is stored before sharing, so the written file can be compared byte for byte
        // with the same drawable compressed at 50.
        app.getSharedPreferences("EmoPrefs", Context.MODE_PRIVATE).edit().putInt("shareQuality", 50).commit();
        tapTile(2);
        grid.findViewById(R.id.btn_grid_share).performClick();

        File jpg = new File(Environment.getExternalStorageDirectory(), "Android/data/asp.emoticons.app/cache/emoticon.jpg");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        BitmapFactory.decodeResource(app.getResources(), R.drawable.emoji_117)
                .compress(Bitmap.CompressFormat.JPEG, 50, expected);
        byte[] written = Files.readAllBytes(jpg.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker. The full array comparison that follows ties
        // the file to quality 50.
        assertEquals((byte) 0xFF, written[0]);
        assertEquals((byte) 0xD8, written[1]);
        assertArrayEquals(expected.toByteArray(), written);

        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(jpg), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sharing also records the emoticon in the recent table.
        SQLHelper db = new SQLHelper(app).openToWrite();
        assertEquals(Arrays.asList("emoji_117"), Ui.names(db.queryAllTime()));
        db.close();
    }

    @Test
    public void everyNineteenthShareLoadsAnInterstitial() {
        SharedPreferences prefs = app.getSharedPreferences("EmoPrefs", Context.MODE_PRIVATE);
        tapTile(0);
        grid.findViewById(R.id.btn_grid_share).performClick();
        // The first share on an empty count stores 1. From 17, one share gives 18 and TO_SHOW
        // stays false. The next share wraps the count to 0 and sets TO_SHOW, which makes it every
        // nineteenth share.
        assertEquals(1, prefs.getInt("shareCount", -1));
        assertFalse(Constants.TO_SHOW);

        prefs.edit().putInt("shareCount", 17).commit();
        grid.findViewById(R.id.btn_grid_share).performClick();
        assertEquals(18, prefs.getInt("shareCount", -1));
        assertFalse(Constants.TO_SHOW);

        grid.findViewById(R.id.btn_grid_share).performClick();
        assertEquals(0, prefs.getInt("shareCount", -1));
        assertTrue(Constants.TO_SHOW);
    }

    @Test
    public void addKeepsOneFavouriteAndPostsANotificationForTwoSeconds() {
        // Tile 1 is Grin (emoji_102). Pressing add twice must still leave a single row.
        tapTile(1);
        grid.findViewById(R.id.btn_grid_add_pref).performClick();
        grid.findViewById(R.id.btn_grid_add_pref).performClick();

        SQLHelper db = new SQLHelper(app).openToRead();
        Cursor favourites = db.queryAll("_id");
        assertEquals(1, favourites.getCount());
        favourites.moveToFirst();
        // Columns 1 to 3 of a favourites row hold name, title and category.
        assertEquals("emoji_102", favourites.getString(1));
        assertEquals("Grin", favourites.getString(2));
        assertEquals("emoji", favourites.getString(3));
        favourites.close();
        db.close();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(Constants.NOTIFICATION_ID);
        assertEquals("Grin", shadowOf(shown).getContentText());
        assertNotNull(shown.getLargeIcon());
        // The notification is still present after 1999 ms of main-looper time and gone at 2000 ms,
        // so a task delayed by two seconds removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNotNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID));
    }
}
