/*
 * Drives the main screen and its info dialog under Robolectric with native graphics. Each test
 * checks where the app leaves its results: the EmoPrefs shared preferences, the enabled state of
 * the camera and gallery alias components, the SQLHelper tables and the intents the activity
 * starts. Tests that need a known starting state write preferences or database rows before the
 * activity is built. openInfo is also called from PickerTest; it opens the menu's info dialog on a
 * chosen pager page. The settings tests use page 0, the guide test page 3 and the store test page
 * 6.
 */
package asp.emoticons.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read back the preference file and keys by the literal names the app writes. Renaming a
     * key in the app makes these assertions fail rather than silently pass.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("EmoPrefs", Context.MODE_PRIVATE);
    private final PackageManager pm = app.getPackageManager();
    /**
     * Both aliases are separate manifest components. The settings check boxes toggle their enabled
     * state, and the tests read that state from the package manager, not from the check boxes.
     */
    private final ComponentName camera = new ComponentName(app, "asp.emoticons.app.AliasCamera");
    private final ComponentName gallery = new ComponentName(app, "asp.emoticons.app.AliasGallery");

    /** Starts the app as the launcher does and prints the rows it lists (the README's start command). */
    @Test
    public void launcherListsCategoriesAppliesAliasesAndOpensTheTappedOne() throws Exception {
        // showAsCamera is stored as false before the activity starts. The camera alias should then
        // come out disabled, while the gallery alias, which has no stored value, stays enabled.
        prefs.edit().putBoolean("showAsCamera", false).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The test resolves the launcher intent instead of naming EmoActivity. This checks that
        // the manifest's launcher entry leads to the class that shows the category list.
        ResolveInfo info = pm.resolveActivity(launch, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start and resume, so the list is already filled when it is read.
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();

        ListView list = activity.findViewById(R.id.list_main);
        String[] names = app.getResources().getStringArray(R.array.cat);
        String[] titles = app.getResources().getStringArray(R.array.cat_t);
        // There is one row for each cat_t title. The cat entry at the same index names that row's
        // drawable, so the two arrays must keep the same length and order.
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = Ui.row(list, i);
            String title = ((TextView) row.findViewById(R.id.tv_tassello_main)).getText().toString();
            System.out.println("row " + i + ": " + title);
            assertEquals(titles[i], title);
            // The row image's background must be loaded from the drawable that cat[i] names.
            // getCreatedFromResId reports the resource it came from.
            assertEquals(app.getResources().getIdentifier(names[i], "drawable", app.getPackageName()),
                    shadowOf(row.findViewById(R.id.iv_tassello_main).getBackground()).getCreatedFromResId());
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(camera));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(gallery));

        // Tapping row 1 must start EmoGrid with that row's cat entry and title as extras.
        Ui.tap(list, 1);
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmoGrid.class.getName(), grid.getComponent().getClassName());
        assertEquals(names[1], grid.getStringExtra(Constants.ARRAY_FROM_MAIN));
        assertEquals(titles[1], grid.getStringExtra(Constants.TITLE_FROM_MAIN));
    }

    /**
     * Clicks the info menu item and moves the dialog's pager to the given page. The pager opens on
     * item 1 of 8, so page must lie in 0..7. Ui.idle is called after the page change and before
     * any view on the page is read.
     */
    static Dialog openInfo(Activity activity, int page) {
        shadowOf(activity).clickMenuItem(R.id.action_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(8, pager.getAdapter().getCount());
        pager.setCurrentItem(page);
        Ui.idle();
        return dialog;
    }

    private Activity start() {
        return Robolectric.buildActivity(EmoActivity.class).setup().get();
    }

    @Test
    public void settingsStoreAliasesQualityAndSortOrder() {
        // Page 0 holds the settings: the alias check boxes, the share-quality seek bar, the two
        // arm/confirm delete pairs and the sort buttons.
        Dialog dialog = openInfo(start(), 0);

        ((CheckBox) dialog.findViewById(R.id.help_cb_camera)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.help_cb_gallery)).setChecked(false);
        // Unchecking a box must disable its alias and also store false. The gallery flag is read
        // under its stored key, showAsGalelry.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(camera));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(gallery));
        assertFalse(prefs.getBoolean("showAsCamera", true));
        assertFalse(prefs.getBoolean("showAsGalelry", true));
        ((CheckBox) dialog.findViewById(R.id.help_cb_gallery)).setChecked(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(gallery));
        assertTrue(prefs.getBoolean("showAsGalelry", false));

        TextView quality = dialog.findViewById(R.id.tv_settings_quality_n);
        // With nothing stored, the label shows 80, the same default FileUtils.saveResToJPG uses
        // for shareQuality.
        assertEquals("80", quality.getText().toString());
        SeekBar seek = dialog.findViewById(R.id.seek_bar_quality);
        // At 24 the value is stored, the label reads 24 and turns rosso_chiaro, and
        // iv_quality_after shows a drawable. At 25 the label is back to grigio_testo, so the
        // colour changes between these two values.
        seek.setProgress(24);
        assertEquals(24, prefs.getInt("shareQuality", 0));
        assertEquals("24", quality.getText().toString());
        assertEquals(app.getResources().getColor(R.color.rosso_chiaro), quality.getCurrentTextColor());
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_quality_after)).getDrawable());
        seek.setProgress(25);
        assertEquals(app.getResources().getColor(R.color.grigio_testo), quality.getCurrentTextColor());

        // Each sort button stores the order key the queries use: name, category, or _id for date
        // order.
        dialog.findViewById(R.id.rb_name).performClick();
        assertEquals("name", prefs.getString("prefsSort", null));
        dialog.findViewById(R.id.rb_cat).performClick();
        assertEquals("category", prefs.getString("prefsSort", null));
        dialog.findViewById(R.id.rb_date).performClick();
        assertEquals("_id", prefs.getString("prefsSort", null));
    }

    @Test
    public void deletingAllNeedsTheConfirmButtonArmedFirst() {
        // One row goes to favourites through creaEntry and one to recent through createEntryTime,
        // so the test can see that each delete clears only its own table.
        SQLHelper db = new SQLHelper(app).openToWrite();
        db.creaEntry("emoji_101", "Smile", "emoji");
        db.createEntryTime("emoji_102", "Grin", "emoji");
        db.close();
        Dialog dialog = openInfo(start(), 0);
        Button armRecent = dialog.findViewById(R.id.btn_settings_del_chrono);
        Button confirmRecent = dialog.findViewById(R.id.btn_settings_confirm_chrono);
        Button armFavourites = dialog.findViewById(R.id.btn_settings_del);
        Button confirmFavourites = dialog.findViewById(R.id.btn_settings_confirm);

        // Both confirm buttons start disabled. Each arm click toggles its confirm button: the
        // first enables it, the second disables it, the third enables it again.
        assertFalse(confirmRecent.isEnabled());
        assertFalse(confirmFavourites.isEnabled());
        armRecent.performClick();
        assertTrue(confirmRecent.isEnabled());
        armRecent.performClick();
        assertFalse(confirmRecent.isEnabled());
        armRecent.performClick();
        // Confirming empties the recent table and disarms the button but keeps the favourite. It
        // also posts a notification under NOTIFICATION_ID.
        confirmRecent.performClick();
        assertFalse(confirmRecent.isEnabled());

        db = new SQLHelper(app).openToWrite();
        assertEquals(Arrays.asList(), Ui.names(db.queryAllTime()));
        assertEquals(Arrays.asList("emoji_101"), Ui.names(db.queryAll("_id")));
        db.close();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID));

        // The favourites pair works the same way: arm, then confirm, and the favourites table ends
        // up empty.
        armFavourites.performClick();
        confirmFavourites.performClick();
        db = new SQLHelper(app).openToRead();
        assertEquals(Arrays.asList(), Ui.names(db.queryAll("_id")));
        db.close();
    }

    @Test
    public void guidePicturesEnlargeAndStoreLinksFallBackToTheWeb() {
        Activity activity = start();
        // Page 3 is a guide page. Tapping its thumbnail shows the large view with
        // help_grid_take_fb, and tapping the large view hides it again.
        Dialog dialog = openInfo(activity, 3);
        View big = dialog.findViewById(R.id.iv_big_fb);
        assertEquals(View.INVISIBLE, big.getVisibility());
        dialog.findViewById(R.id.iv_take_fb_4).performClick();
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals(R.drawable.help_grid_take_fb, shadowOf(((ImageView) big).getDrawable()).getCreatedFromResId());
        big.performClick();
        assertEquals(View.INVISIBLE, big.getVisibility());

        ((ViewPager) dialog.findViewById(R.id.pager)).setCurrentItem(6);
        Ui.idle();
        // With a store app the market: link opens; without one, the web page does.
        dialog.findViewById(R.id.tv_store_rate_app).performClick();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // checkActivities(true) makes Robolectric refuse to start an intent that nothing resolves.
        // Only a browser is registered, for the web store page, so the market intent can't start
        // and the click must fall back to that page. It is switched off again before the recommend
        // click.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=asp.emoticons.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(pm).addResolveInfoForIntent(web, browser);
        dialog.findViewById(R.id.tv_store_rate_app).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(app).checkActivities(false);

        // Recommend copies recommend_text to the clipboard and also offers the same text through a
        // chooser that wraps an ACTION_SEND.
        dialog.findViewById(R.id.tv_store_recommend).performClick();
        String text = app.getString(R.string.recommend_text);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
