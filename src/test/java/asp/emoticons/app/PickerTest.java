/*
 * Plays the path another app takes through ACTION_IMAGE_CAPTURE, ACTION_PICK or
 * ACTION_GET_CONTENT. The intent resolves to a camera or gallery alias that targets
 * EmoActivityPicker, which starts EmoGridPicker or FavouritesPicker for a result. Each test plays
 * both sides: it builds the child from the started intent, clicks its take button and hands the
 * child's result code and intent back with receiveResult. The picker then finishes in one of three
 * ways: it writes the picture to the caller's output, returns a small bitmap with a FileProvider
 * content Uri, or cancels.
 */
package asp.emoticons.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is where the grid's take button writes its JPEG, and the file the NOME_FILE_PASS extra
     * points to.
     */
    private final File jpg = new File(Environment.getExternalStorageDirectory(),
            "Android/data/asp.emoticons.app/cache/emoticon.jpg");

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Ui.runTasksInline();
        // FileProvider keeps its roots for the process; each test has its own external storage folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** Starts the activity that another app's intent resolves to, through the camera or gallery alias. */
    private EmoActivityPicker startFrom(Intent request, String alias) throws Exception {
        // Both resolution checks run before the activity is built. The request must resolve to the
        // named alias, and that alias must target EmoActivityPicker, so a changed intent filter
        // fails here first.
        ResolveInfo info = app.getPackageManager().resolveActivity(request, 0);
        assertEquals(alias, info.activityInfo.name);
        assertEquals(EmoActivityPicker.class.getName(), info.activityInfo.targetActivity);
        return Robolectric.buildActivity(EmoActivityPicker.class, request).setup().get();
    }

    /** Category row 0, tile 2 (emoji_117), take: the grid picker's result goes back to the picker. */
    private void takeFromGrid(EmoActivityPicker picker) {
        Ui.tap((ListView) picker.findViewById(R.id.list_main), 0);
        // The picker starts the grid for a result. That started intent is then passed back as the
        // request the result answers.
        Intent gridIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        EmoGridPicker grid = Robolectric.buildActivity(EmoGridPicker.class, gridIntent).setup().get();
        Ui.tap((GridView) grid.findViewById(R.id.grid), 2);
        // In the grid picker, the share button acts as take. It finishes the grid with
        // NOME_FILE_PASS set to the file Uri string of emoticon.jpg.
        grid.findViewById(R.id.btn_grid_share).performClick();
        assertTrue(grid.isFinishing());
        assertEquals(Uri.fromFile(jpg).toString(), shadowOf(grid).getResultIntent().getStringExtra("NOME_FILE_PASS"));
        shadowOf(picker).receiveResult(gridIntent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
    }

    @Test
    public void captureWritesToTheGivenOutputAndWithoutOneReturnsASmallBitmap() throws Exception {
        // EXTRA_OUTPUT names a file the picker must write. The test reads it back as a bitmap 64
        // pixels wide.
        File out = new File(app.getCacheDir(), "photo.jpg");
        EmoActivityPicker picker = startFrom(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)), "asp.emoticons.app.AliasCamera");
        takeFromGrid(picker);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        Bitmap written = BitmapFactory.decodeFile(out.getPath());
        assertEquals(64, written.getWidth());

        // A later capture without an output gets the picture back, not written to the earlier output.
        picker = startFrom(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "asp.emoticons.app.AliasCamera");
        takeFromGrid(picker);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The data extra holds a bitmap 64 wide. The result's data is the FileProvider Uri for
        // emoticon.jpg under the emoticons path.
        Intent result = shadowOf(picker).getResultIntent();
        Bitmap small = result.getParcelableExtra("data");
        assertEquals(64, small.getWidth());
        assertEquals("content://asp.emoticons.app.fileprovider/emoticons/emoticon.jpg", result.getData().toString());

        // A file that can't be read gives the caller no picture and no crash.
        picker = startFrom(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "asp.emoticons.app.AliasCamera");
        Ui.tap((ListView) picker.findViewById(R.id.list_main), 0);
        // The result names a file that doesn't exist, so the picker must finish with
        // RESULT_CANCELED.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("NOME_FILE_PASS", Uri.fromFile(new File(app.getCacheDir(), "none.jpg")).toString()));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void pickReturnsAReadableContentUriAndACancelKeepsTheListOpen() throws Exception {
        // GET_CONTENT for images also resolves to the gallery alias, just as PICK does.
        assertEquals("asp.emoticons.app.AliasGallery", app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0).activityInfo.name);
        EmoActivityPicker picker = startFrom(new Intent(Intent.ACTION_PICK).setType("image/*"),
                "asp.emoticons.app.AliasGallery");
        Ui.tap((ListView) picker.findViewById(R.id.list_main), 1);
        Intent gridIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A canceled grid with a null intent leaves the picker open, so another row can be chosen.
        shadowOf(picker).receiveResult(gridIntent, Activity.RESULT_CANCELED, null);
        assertFalse(picker.isFinishing());

        takeFromGrid(picker);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        Uri uri = result.getData();
        // The returned Uri is a FileProvider content Uri carrying the read grant flag. The caller
        // can open it through the content resolver and decode a bitmap 64 wide.
        assertEquals("asp.emoticons.app.fileprovider", uri.getAuthority());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    /**
     * Clicks a picker menu item and builds FavouritesPicker from the intent started for result.
     * action_chrono and action_favs choose the opening tab.
     */
    private FavouritesPicker openFavourites(EmoActivityPicker picker, int menuItem) {
        shadowOf(picker).clickMenuItem(menuItem);
        Intent intent = shadowOf(picker).getNextStartedActivityForResult().intent;
        FavouritesPicker favourites = Robolectric.buildActivity(FavouritesPicker.class, intent).setup().get();
        Ui.idle();
        return favourites;
    }

    /**
     * Passes a finished child's result back to the picker, using the child's own intent as the
     * request it answers.
     */
    private static void take(EmoActivityPicker picker, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(picker).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    @Test
    public void staleSelectionsAndAnEmptyStartKeepAddsDeletesAndTheEnlargedView() throws Exception {
        // Two recent rows and no favourites, so FavouritesPicker's favourites tab starts empty.
        SQLHelper db = new SQLHelper(app).openToWrite();
        db.createEntryTime("animal_dog", "Dog", "animals");
        db.createEntryTime("animal_cat", "Cat", "animals");
        db.close();
        EmoActivityPicker picker = startFrom(new Intent(Intent.ACTION_PICK).setType("image/*"),
                "asp.emoticons.app.AliasGallery");
        FavouritesPicker favourites = openFavourites(picker, R.id.action_chrono);
        GridView recent = favourites.findViewById(R.id.gridT);
        GridView favs = favourites.findViewById(R.id.gridF);
        // Adding both recent tiles fills the favourites tab that opened empty, and its first tile
        // must then enlarge into a dialog.
        for (int i = 0; i < 2; i++) {
            Ui.tap(recent, i);
            favourites.findViewById(R.id.btn_time_add_prefT).performClick();
            Ui.idle();
        }
        Ui.tap(favs, 0);
        View favPage = (View) favs.getParent().getParent();
        favPage.findViewById(R.id.iv_prefs_prew).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());

        // Recent is emptied and add is pressed again after an earlier selection. Then favourite 1
        // is selected and both favourites are deleted; none of these steps may fail.
        Ui.delete(recent, 0);
        Ui.delete(recent, 0);
        assertEquals(0, recent.getCount());
        favourites.findViewById(R.id.btn_time_add_prefT).performClick();
        Ui.idle();
        Ui.tap(favs, 1);
        Ui.delete(favs, 0);
        Ui.delete(favs, 0);
        assertEquals(0, favs.getCount());
    }

    @Test
    public void favouritesAndRecentOnesCanBeTakenAddedAndDeleted() throws Exception {
        SQLHelper db = new SQLHelper(app).openToWrite();
        db.creaEntry("emoji_117", "Heart", "emoji");
        db.createEntryTime("animal_dog", "Dog", "animals");
        db.createEntryTime("animal_cat", "Cat", "animals");
        db.close();
        EmoActivityPicker picker = startFrom(new Intent(Intent.ACTION_PICK).setType("image/*"),
                "asp.emoticons.app.AliasGallery");
        // The info dialog also opens from the picker. Choosing name order here sorts favourites by
        // name for the rest of the test.
        EmoActivityTest.openInfo(picker, 0).findViewById(R.id.rb_name).performClick();
        assertEquals("name", app.getSharedPreferences("EmoPrefs", 0).getString("prefsSort", null));

        FavouritesPicker favourites = openFavourites(picker, R.id.action_chrono);
        GridView recent = favourites.findViewById(R.id.gridT);
        // Recent reads Cat, Dog, so tile 1 is Dog. Dog is added, then tile 0, Cat, is deleted.
        // Favourites by name become animal_dog, emoji_117, and recent holds only animal_dog.
        Ui.tap(recent, 1);
        favourites.findViewById(R.id.btn_time_add_prefT).performClick();
        Ui.idle();
        Ui.delete(recent, 0);
        db = new SQLHelper(app).openToWrite();
        assertEquals(Arrays.asList("animal_dog", "emoji_117"), Ui.names(db.queryAll("name")));
        assertEquals(Arrays.asList("animal_dog"), Ui.names(db.queryAllTime()));
        db.close();

        // Taking Dog from recent ends the picker with a FileProvider Uri. The cache JPEG keeps the
        // drawable's own width, while in the tests above the caller's picture is 64 wide.
        Ui.tap(recent, 0);
        ((View) recent.getParent().getParent()).findViewById(R.id.btn_prefs_shareT).performClick();
        take(picker, favourites);
        assertTrue(picker.isFinishing());
        assertEquals("asp.emoticons.app.fileprovider", shadowOf(picker).getResultIntent().getData().getAuthority());
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.animal_dog).getWidth(),
                BitmapFactory.decodeFile(jpg.getPath()).getWidth());

        // A new picker opens on the favourites tab, where tile 1 in name order is Heart. Taking it
        // also puts emoji_117 at the front of recent, ahead of animal_dog.
        picker = startFrom(new Intent(Intent.ACTION_PICK).setType("image/*"), "asp.emoticons.app.AliasGallery");
        favourites = openFavourites(picker, R.id.action_favs);
        GridView favs = favourites.findViewById(R.id.gridF);
        Ui.tap(favs, 1);
        ((View) favs.getParent().getParent()).findViewById(R.id.btn_prefs_shareP).performClick();
        take(picker, favourites);
        assertTrue(picker.isFinishing());
        db = new SQLHelper(app).openToWrite();
        assertEquals(Arrays.asList("emoji_117", "animal_dog"), Ui.names(db.queryAllTime()));
        db.close();
    }
}
