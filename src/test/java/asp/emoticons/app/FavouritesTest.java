/*
 * Opens Favourites from the main screen's menu, on the favourites tab through action_favs or the
 * recent tab through action_chrono. fill seeds three favourites and two recent rows first. Each
 * tab pairs a grid with a page that holds the preview, enlarge and share or add buttons; page()
 * reaches that page by walking up two parents from the grid. The tests tap, share, add and delete,
 * then read tile titles. This fixes the order each list follows and shows what becomes of a
 * selection when the list under it changes.
 */
package asp.emoticons.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Favourites favourites;

    @Before
    public void setUp() {
        // Storage is marked mounted and tasks set up before any open, because the share buttons
        // write a JPEG to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Ui.runTasksInline();
    }

    private void open(int menuItem) {
        EmoActivity main = Robolectric.buildActivity(EmoActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        // Favourites is built from the intent the menu click started, so it receives the extras
        // that pick its opening tab.
        favourites = Robolectric.buildActivity(Favourites.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Ui.idle();
    }

    private static void fill() {
        SQLHelper db = new SQLHelper(RuntimeEnvironment.getApplication()).openToWrite();
        // Favourites are inserted as Heart, Dog, Smile. Recent gets Grin then Cat, and the recent
        // grid shows them newest first, as Cat, Grin.
        db.creaEntry("emoji_117", "Heart", "emoji");
        db.creaEntry("animal_dog", "Dog", "animals");
        db.creaEntry("emoji_101", "Smile", "emoji");
        db.createEntryTime("emoji_102", "Grin", "emoji");
        db.createEntryTime("animal_cat", "Cat", "animals");
        db.close();
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((TextView) Ui.row(grid, i).findViewById(R.id.tvTasselloTitolo)).getText().toString());
        }
        return titles;
    }

    private <T extends View> T find(int id) {
        return favourites.findViewById(id);
    }

    private View page(int gridId) {
        // The preview and buttons live in the grid's grandparent. A layout change that nests the
        // grid differently breaks every page lookup.
        return (View) find(gridId).getParent().getParent();
    }

    @Test
    public void favouritesFollowTheStoredOrderAndSharingReloadsBothGrids() {
        fill();
        // With prefsSort set to name, favourites read Dog, Heart, Smile, alphabetical by title for
        // this data, instead of insertion order.
        app.getSharedPreferences("EmoPrefs", Context.MODE_PRIVATE).edit().putString("prefsSort", "name").commit();
        open(R.id.action_favs);
        GridView favs = find(R.id.gridF);
        GridView recent = find(R.id.gridT);
        assertEquals(Arrays.asList("Dog", "Heart", "Smile"), titles(favs));
        assertEquals(Arrays.asList("Cat", "Grin"), titles(recent));

        View page = page(R.id.gridF);
        // In that order tile 1 is Heart, so both its preview and its enlarged dialog must use
        // emoji_117.
        Ui.tap(favs, 1);
        assertEquals("Heart", ((TextView) page.findViewById(R.id.tv_prefs_prew)).getText().toString());
        page.findViewById(R.id.iv_prefs_prew).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.emoji_117,
                shadowOf(((android.widget.ImageView) big.findViewById(R.id.big_image)).getDrawable()).getCreatedFromResId());

        // Sharing writes the JPEG and offers its file Uri. After idling, Heart is at the front of
        // recent. The favourites page drops its selection: share is disabled and preview_no_item
        // is shown.
        page.findViewById(R.id.btn_prefs_shareP).performClick();
        Intent share = shadowOf(favourites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File jpg = new File(Environment.getExternalStorageDirectory(), "Android/data/asp.emoticons.app/cache/emoticon.jpg");
        assertEquals(Uri.fromFile(jpg), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(jpg.length() > 0);
        Ui.idle();
        assertEquals(Arrays.asList("Heart", "Cat", "Grin"), titles(recent));
        assertFalse(page.findViewById(R.id.btn_prefs_shareP).isEnabled());
        assertEquals(app.getString(R.string.preview_no_item), ((TextView) page.findViewById(R.id.tv_prefs_prew)).getText().toString());
    }

    @Test
    public void recentOnesCanBeSharedAddedToFavouritesAndDeleted() {
        fill();
        open(R.id.action_chrono);
        GridView recent = find(R.id.gridT);
        View page = page(R.id.gridT);
        // Recent reads Cat, Grin, so tile 1 is Grin. Adding it appends it to the favourites, shown
        // in insertion order after Heart, Dog, Smile, and posts a notification.
        Ui.tap(recent, 1);
        assertEquals("Grin", ((TextView) page.findViewById(R.id.tv_prefs_prew)).getText().toString());
        page.findViewById(R.id.btn_time_add_prefT).performClick();
        Ui.idle();
        assertEquals(Arrays.asList("Heart", "Dog", "Smile", "Grin"), titles((GridView) find(R.id.gridF)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID));

        // Sharing Grin again moves it to the front without duplicating it, leaving two tiles:
        // Grin, then Cat.
        Ui.tap(recent, 1);
        page.findViewById(R.id.btn_prefs_shareT).performClick();
        assertNotNull(shadowOf(favourites).getNextStartedActivity());
        Ui.idle();
        assertEquals(Arrays.asList("Grin", "Cat"), titles(recent));

        // A long press asks for confirmation, and the negative button leaves the list unchanged.
        // Ui.delete then removes tile 0, which is Grin.
        Ui.longPress(recent, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertEquals(Arrays.asList("Grin", "Cat"), titles(recent));
        Ui.delete(recent, 0);
        assertEquals(Arrays.asList("Cat"), titles(recent));

        GridView favs = find(R.id.gridF);
        // Deleting favourite tile 1 removes Dog, leaving Heart, Smile, Grin.
        Ui.delete(favs, 1);
        assertEquals(Arrays.asList("Heart", "Smile", "Grin"), titles(favs));
    }

    @Test
    public void deletesAfterASelectionAndAnAddToAnEmptyRecentListKeepTheScreen() {
        fill();
        open(R.id.action_favs);
        GridView favs = find(R.id.gridF);
        GridView recent = find(R.id.gridT);
        // Smile, tile 2, is selected first. Deleting tile 0 twice then removes Heart and Dog, so
        // the selected position no longer exists and the screen must keep working.
        Ui.tap(favs, 2);
        Ui.delete(favs, 0);
        Ui.delete(favs, 0);
        assertEquals(Arrays.asList("Smile"), titles(favs));
        // The same is done on recent, this time until the list is empty.
        Ui.tap(recent, 1);
        Ui.delete(recent, 0);
        Ui.delete(recent, 0);
        assertEquals(0, recent.getCount());

        // Add is pressed with nothing left in recent. Favourites must stay unchanged, and the
        // notification text must be msg_prefs_no.
        find(R.id.btn_time_add_prefT).performClick();
        Ui.idle();
        assertEquals(Arrays.asList("Smile"), titles(favs));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.msg_prefs_no), shadowOf(nm).getNotification(Constants.NOTIFICATION_ID)
                .extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    /** Taps the page's preview and returns the resource the enlarged view shows. */
    private int enlarged(int gridId) {
        page(gridId).findViewById(R.id.iv_prefs_prew).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        return shadowOf(((android.widget.ImageView) big.findViewById(R.id.big_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aPageThatStartsEmptyEnlargesWhatArrivesLater() {
        // Favourites start empty and recent holds only Grin. The tile added later to the empty
        // favourites tab must be the one its enlarge shows.
        SQLHelper db = new SQLHelper(app).openToWrite();
        db.createEntryTime("emoji_102", "Grin", "emoji");
        db.close();
        open(R.id.action_favs);
        Ui.tap((GridView) find(R.id.gridT), 0);
        find(R.id.btn_time_add_prefT).performClick();
        Ui.idle();
        Ui.tap((GridView) find(R.id.gridF), 0);
        assertEquals(R.drawable.emoji_102, enlarged(R.id.gridF));

        // Now the reverse: recent is emptied and favourites holds Grin. Sharing Grin puts it into
        // the empty recent tab, whose enlarge must then show emoji_102.
        db = new SQLHelper(app).openToWrite();
        db.delAllTime();
        db.close();
        open(R.id.action_favs);
        Ui.tap((GridView) find(R.id.gridF), 0);
        find(R.id.btn_prefs_shareP).performClick();
        Ui.idle();
        Ui.tap((GridView) find(R.id.gridT), 0);
        assertEquals(R.drawable.emoji_102, enlarged(R.id.gridT));
    }

    @Test
    public void emptyListsShowTheirMessages() {
        // Both tables are empty, so each page shows its own message: no_favourites on one, no_time
        // on the other.
        open(R.id.action_favs);
        TextView noFavourites = page(R.id.gridF).findViewById(R.id.fav_message);
        TextView noRecent = page(R.id.gridT).findViewById(R.id.fav_message);
        assertEquals(View.VISIBLE, noFavourites.getVisibility());
        assertEquals(app.getString(R.string.no_favourites), noFavourites.getText().toString());
        assertEquals(View.VISIBLE, noRecent.getVisibility());
        assertEquals(app.getString(R.string.no_time), noRecent.getText().toString());
    }
}
