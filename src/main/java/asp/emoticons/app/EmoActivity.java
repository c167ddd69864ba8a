/*
 * Hosts the launch screen. It shows a list of emoticon categories that opens a grid activity for
 * the tapped entry, a toolbar menu that leads to favourites or history, and a help dialog built
 * from a tabbed pager. onCreate opens the shared preferences file and applies the stored camera
 * and gallery choices by enabling or disabling two activity aliases. It then fills the list and
 * loads a banner ad that stays hidden until it has loaded. The help pager's settings page reads
 * and writes the same preferences and fields (flagCamera, flagGallery, flagQuality, sorting),
 * toggles the aliases at once, and clears history or favourites through SQLHelper after a two-tap
 * confirm. Each clear posts a short notice that a shared Handler cancels after a delay, while the
 * other pages show help images, store links and a share action, and the lifecycle callbacks at the
 * end pause, resume and destroy the main banner ad.
 */
package asp.emoticons.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The activity is the item click listener for its own category list, so onItemClick below receives
 * the taps from the list set up in onCreate.
 */
public class EmoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Opened once in onCreate, then read and written again by the settings page of the help pager.
     * It stays null until onCreate has run, so the pager must not be built before that.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Kept as a field so that onItemClick can ask it for the file name and title of a tapped
     * position.
     */
    private ListAdapt adapt;
    /**
     * These point at the two activity aliases named in onCreate. The settings-page checkboxes
     * reuse the same objects to switch those aliases on or off.
     */
    private ComponentName componentCamera, componentGallery;
    /**
     * Both start true but are overwritten from preferences in onCreate, and again each time the
     * settings page is built.
     */
    private boolean showAsCamera = true, showAsGallery = true;
    /**
     * These hold the enabled or disabled state passed to setComponentEnabledSetting.
     */
    private int flagCamera, flagGallery;
    private Dialog dialog; // This dialog will appear at info onClick
    /**
     * JPEG quality read from preferences with a default of 80. The seek bar writes it back, so it
     * always holds a value from the slider's progress range.
     */
    private int flagQuality; // quality of the shared images
    /**
     * Holds one of three string resources naming the favourites sort order. It is compared by
     * value with those strings to decide which radio button to check.
     */
    private String sorting;
    /**
     * Refers only to the main screen's banner. The help dialog makes its own local AdView, so the
     * lifecycle callbacks at the end never touch that one.
     */
    private AdView adView;

    /**
     * Fetched in onCreate. It is used both to post the deletion notice and, through
     * hideNotification, to cancel it.
     */
    private NotificationManager mNotificationManager;
    /**
     * Created with the activity on the main thread. Using one handler and one Runnable instance
     * lets removeCallbacks find and drop a pending hide before a new one is posted.
     */
    private final Handler notificationHandler = new Handler();
    // Hide the notification after 2 secs
    private Runnable hideNotification = new Runnable() {
        @Override
        public void run() {
            // Cancels by the shared id, so whichever deletion notice is showing at that moment
            // goes away.
            mNotificationManager.cancel(Constants.NOTIFICATION_ID);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate comes first as the platform requires. The Class.forName call after it
        // loads and initialises AsyncTask on this main thread, and swallows any Throwable so
        // startup continues even if that load fails.
        super.onCreate(savedInstanceState);
        // Make sure the AsyncTask class is loaded
        try{Class.forName("android.os.AsyncTask");} catch(Throwable ignore) {/* ignore */}
        // Must be set before any settings-page deletion posts a notice or hideNotification tries
        // to cancel one.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The layout has to be in place before findViewById can find the toolbar, the category
        // list and the ad container.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarView);
        setSupportActionBar(toolbar);

        // Set preference components
        mPrefs = getSharedPreferences(Constants.KEY_APP_PREFS, Context.MODE_PRIVATE);

        // Both choices fall back to the defaults in Constants when their keys were never written,
        // as on a first launch.
        showAsCamera = mPrefs.getBoolean(Constants.PREF_KEY_CAMERA, Constants.SHOWS_CAMERA_DEFAULT);
        showAsGallery = mPrefs.getBoolean(Constants.PREF_KEY_GALLERY, Constants.SHOWS_GALLERY_DEFAULT);

        // Example: with nothing stored, the quality is 80, and the settings page later shows 80 as
        // text and as the slider position.
        flagQuality = mPrefs.getInt(Constants.PREF_KEY_QUALITY, 80);

        // Aliases shown as camera and gallery apps
        componentCamera = new ComponentName(getPackageName(), "asp.emoticons.app.AliasCamera");
        // Both class names are resolved inside this package when their enabled state is set below.
        componentGallery = new ComponentName(getPackageName(), "asp.emoticons.app.AliasGallery");

        // Each boolean maps to an explicit enabled or disabled state rather than the default
        // state, so the stored choice overrides whatever the manifest declares for the alias.
        if(showAsCamera)
            flagCamera = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        else
            flagCamera = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        if(showAsGallery)
            flagGallery = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        else
            flagGallery = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // Set alias as enabled or disabled for the newly selected icon type
        getPackageManager().setComponentEnabledSetting(componentCamera, flagCamera, PackageManager.DONT_KILL_APP);
        // These calls run on every launch, so the aliases match the stored preferences each time.
        // DONT_KILL_APP keeps this process running while the package's component state changes.
        getPackageManager().setComponentEnabledSetting(componentGallery, flagGallery, PackageManager.DONT_KILL_APP);

        // Listview for categories
        JazzyListView main_contenuto = (JazzyListView) findViewById(R.id.list_main);
        // Both arrays go to ListAdapt, which onItemClick later queries by position for a file name
        // and a title.
        final String[] categorie_img = getResources().getStringArray(R.array.cat);
        final String[] categorie_tit = getResources().getStringArray(R.array.cat_t);

        Typeface.createFromAsset(getAssets(), "font.ttf");

        // Populate listview
        adapt = new ListAdapt(getApplicationContext(), categorie_img, categorie_tit);
        // The adapter receives the application context rather than the activity.
        main_contenuto.setAdapter(adapt);

        // Start listener for categories listView
        main_contenuto.setOnItemClickListener(this);

        // Create an ad.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // SMART_BANNER lets the ad size itself to the screen width.
        adView.setAdSize(AdSize.SMART_BANNER);

        // Add the AdView to the view hierarchy and load it
        LinearLayout layoutBottom = (LinearLayout) findViewById(R.id.ADMOB_main);
        layoutBottom.addView(adView);
        // The view is added and the load is requested first, then the view is hidden. The listener
        // below reveals it, so a failed load leaves no empty strip at the bottom.
        adView.loadAd(new AdRequest.Builder().build());
        adView.setVisibility(View.GONE);

        // Show AdView only on successful loading
        adView.setAdListener(new AdListener() {
            // Only onAdLoaded is overridden, so on a failed load the banner simply stays GONE.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The favourites and chrono items open the same Favourites activity and differ only in the
        // INITIAL_VIEW_FAVS extra, which is 0 from the favourites item and 1 from the chrono item.
        switch (item.getItemId()) {
            case R.id.action_favs:
                Intent avviaPrefs = new Intent()
                        .setClass(getApplicationContext(), Favourites.class);
                avviaPrefs.putExtra(Constants.INITIAL_VIEW_FAVS, 0);
                startActivity(avviaPrefs);
                return true;
            case R.id.action_chrono:
                Intent avviaChrono = new Intent()
                        .setClass(getApplicationContext(), Favourites.class);
                avviaChrono.putExtra(Constants.INITIAL_VIEW_FAVS, 1);
                startActivity(avviaChrono);
                return true;
            // A fresh dialog is built on each tap and stored in the dialog field, which the close
            // listeners below read when they dismiss it.
            case R.id.action_info:
                // Show help at onClick
                dialog = new Dialog(this);
                // requestFeature has to run before setContentView, or the platform throws. The
                // transparent background lets the help layout draw its own frame.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.help);
                // Being cancelable, the dialog also closes on back, which fires the dismiss
                // listener that destroys its ad.
                dialog.setCancelable(true);

                // Create an ad.
                final AdView adView = new AdView(this);
                // This local AdView shadows the field of the same name. The main banner is left
                // alone, and this ad lives only as long as the dialog.
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);

                // Add the AdView to the view hierarchy and load it
                LinearLayout layoutInterstitial = (LinearLayout) dialog.findViewById(R.id.ADMobHelp);
                layoutInterstitial.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
                // Uses the same hide-until-loaded pattern as the main banner, with the listener
                // below making it visible.
                adView.setVisibility(View.GONE);

                // Show AdView only on successful loading
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
                // The dialog's ad goes with the dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Destroying the ad on dismiss releases it however the dialog closes:
                        // through the close button, a background tap or back.
                        adView.destroy();
                    }
                });

                // Close dialog at onClick
                dialog.findViewById(R.id.btn_close_help).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // A tap on the background area closes the dialog just as the close button does.
                dialog.findViewById(R.id.help_bkg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Open the store page of the app
                dialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The market scheme needs an installed app that handles it. When none
                        // exists, startActivity throws ActivityNotFoundException and the web
                        // address for the same package id opens instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=asp.emo.main.app")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id=asp.emo.main.app")));
                        }
                    }
                });

                // Set the view pager and the sliding tabs
                PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) dialog.findViewById(R.id.tabs);
                ViewPager pager = (ViewPager) dialog.findViewById(R.id.pager);
                HelpPagerAdapter adapter = new HelpPagerAdapter(this);
                pager.setAdapter(adapter);
                // The pager opens on page 1, the info page, with the settings page at position 0
                // one swipe to the left.
                pager.setCurrentItem(1);
                // The strip is bound after the adapter is set, so it can read each tab label from
                // getPageTitle.
                tabs.setViewPager(pager);

                // Show the help
                dialog.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Haptic feedback is given on the tapped row before the grid activity starts.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Vibrate at onClick
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // The tapped position selects the category, and its file name and title travel as extras
        // under the keys from Constants.
        Intent avviaGriglia = new Intent()
                .setClass(getApplicationContext(), EmoGrid.class);
        Bundle extras = new Bundle();
        extras.putString(Constants.ARRAY_FROM_MAIN, adapt.getfileName(position));
        extras.putString(Constants.TITLE_FROM_MAIN, adapt.getTitle(position));
        avviaGriglia.putExtras(extras);
        startActivity(avviaGriglia);

    }

    /**
     * Builds the help pages on demand. As an inner class, it reads and writes the activity's
     * preferences, flags, aliases and notification handler directly.
     */
    private class HelpPagerAdapter extends PagerAdapter {

        // Get titles for the sliding tabs from string resources
        private final String[] TITLES = getResources().getStringArray(R.array.tabs_titles);
        /**
         * TITLES is filled from the outer activity's resources when the adapter is constructed,
         * and its length sets the page count.
         */
        Context mContext;

        public HelpPagerAdapter(EmoActivity myActivity) {
            // Only the application context is kept, and it is used just to get the layout
            // inflater.
            mContext = myActivity.getApplicationContext();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            // instantiateItem has a case for each position from 0 to 7, so the title array is
            // expected to hold one entry per case.
            return TITLES.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View inflatedView = null;

            switch(position){
                case 0:
                    // Page 0 is the settings page. Each control first shows its stored value and
                    // then writes any change straight back to mPrefs.
                    inflatedView = layoutInflater.inflate(R.layout.help_settings, null);

                    // List of preferences for user

                    // Preferences
                    showAsCamera = mPrefs.getBoolean(Constants.PREF_KEY_CAMERA, Constants.SHOWS_CAMERA_DEFAULT);
                    ((CheckBox) inflatedView.findViewById(R.id.help_cb_camera)).setChecked(showAsCamera);
                    ((CheckBox) inflatedView.findViewById(R.id.help_cb_camera)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        // Checking enables the camera alias and unchecking disables it, both at
                        // once, and then the choice is saved. onCreate repeats the same
                        // enabled-state call on each later launch.
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                            // Set flags for the camera image
                            if (isChecked)
                                flagCamera = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                            else
                                flagCamera = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                            // Set alias as enabled or disabled for the newly selected icon type
                            getPackageManager().setComponentEnabledSetting(componentCamera, flagCamera, PackageManager.DONT_KILL_APP);

                            // Store the preference for camera image
                            mPrefs.edit().putBoolean(Constants.PREF_KEY_CAMERA, isChecked).apply();
                        }
                    });

                    // As with the camera box, the stored value is applied with setChecked before
                    // the listener is attached. Filling in the box therefore neither calls
                    // setComponentEnabledSetting nor rewrites the preference.
                    showAsGallery = mPrefs.getBoolean(Constants.PREF_KEY_GALLERY, Constants.SHOWS_GALLERY_DEFAULT);
                    ((CheckBox) inflatedView.findViewById(R.id.help_cb_gallery)).setChecked(showAsGallery);
                    ((CheckBox) inflatedView.findViewById(R.id.help_cb_gallery)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        // Same steps as the camera box, but for the gallery alias and its own
                        // preference key.
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                            // Set flags for the gallery image
                            if (isChecked)
                                flagGallery = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                            else
                                flagGallery = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                            // Set alias as enabled or disabled for the newly selected icon type
                            getPackageManager().setComponentEnabledSetting(componentGallery, flagGallery, PackageManager.DONT_KILL_APP);

                            // Store the preference for gallery image
                            mPrefs.edit().putBoolean(Constants.PREF_KEY_GALLERY, isChecked).apply();
                        }
                    });

                    // Set text and button to delete the chronology
                    Button del_btn_chrono = (Button) inflatedView.findViewById(R.id.btn_settings_del_chrono);
                    // Two-step delete: the first button arms or disarms the confirm button, and
                    // only the confirm button actually deletes.
                    final Button dconfirm_btn_chrono = (Button) inflatedView.findViewById(R.id.btn_settings_confirm_chrono);
                    del_btn_chrono.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Toggle: a disabled confirm button becomes enabled with red text,
                            // otherwise it returns to disabled with black text. Two taps here
                            // therefore cancel the arming.
                            if(!dconfirm_btn_chrono.isEnabled()){
                                dconfirm_btn_chrono.setEnabled(true);
                                dconfirm_btn_chrono.setTextColor(getResources().getColor(R.color.rosso_chiaro));
                            }
                            else {
                                dconfirm_btn_chrono.setEnabled(false);
                                dconfirm_btn_chrono.setTextColor(getResources().getColor(android.R.color.black));
                            }
                        }
                    });

                    // After deleting, confirm is disarmed again, so every deletion needs a fresh
                    // arm-and-confirm pair.
                    dconfirm_btn_chrono.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Vibrate at onClick
                            v.performHapticFeedback(
                                    HapticFeedbackConstants.VIRTUAL_KEY);

                            // onClick already runs on the main thread, so runOnUiThread runs this
                            // Runnable at once, before the two disarming lines that follow it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Delete time database

                                    SQLHelper mySQLiteHelper = new SQLHelper(getApplicationContext());
                                    // A new helper is made on each confirm, then opened for
                                    // writing, cleared by delAllTime and closed within this one
                                    // block.
                                    mySQLiteHelper.openToWrite();
                                    mySQLiteHelper.delAllTime();
                                    mySQLiteHelper.close();

                                    // Post notification

                                    Notification.Builder notif = new Notification.Builder(getApplicationContext())
                                            .setContentTitle(getString(R.string.chronology))
                                            .setContentText(getString(R.string.msg_prefs_del_all))
                                            .setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_red))
                                            .setSmallIcon(R.drawable.ic_notif_clear)
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                                            .setCategory(Notification.CATEGORY_STATUS)
                                            .setPriority(Notification.PRIORITY_MAX)
                                            .setVibrate(Constants.NOTIF_VIBRATION_DURATION)
                                            .setShowWhen(false)
                                            .setAutoCancel(true);

                                    // Remove hide notification callbacks from the handler in case of a previous notification
                                    // and re post later on
                                    notificationHandler.removeCallbacks(hideNotification);
                                    // The removeCallbacks call just before means a second delete
                                    // inside the display window restarts the timer. For example, a
                                    // notice posted at time 0 and another at half the duration
                                    // stays until half the duration plus the full duration. Both
                                    // use NOTIFICATION_ID, so the second replaces the first.
                                    mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
                                    // hideNotification then cancels the notice once
                                    // NOTIF_DISPLAY_DURATION milliseconds have passed without a
                                    // newer post.
                                    notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);
                                }
                            });

                            dconfirm_btn_chrono.setEnabled(false);
                            dconfirm_btn_chrono.setTextColor(getResources().getColor(android.R.color.black));
                        }
                    });

                    // Set text and button to delete favourites
                    Button del_btn = (Button) inflatedView.findViewById(R.id.btn_settings_del);
                    // Favourites get the same arm-and-confirm pair as the history buttons above,
                    // with their own two buttons.
                    final Button dconfirm_btn = (Button) inflatedView.findViewById(R.id.btn_settings_confirm);
                    del_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same toggle as for history: the first tap arms with red text, the
                            // next disarms with black.
                            if(!dconfirm_btn.isEnabled()){
                                dconfirm_btn.setEnabled(true);
                                dconfirm_btn.setTextColor(getResources().getColor(R.color.rosso_chiaro));
                            }
                            else {
                                dconfirm_btn.setEnabled(false);
                                dconfirm_btn.setTextColor(getResources().getColor(android.R.color.black));
                            }
                        }
                    });

                    dconfirm_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Vibrate at onClick
                            v.performHapticFeedback(
                                    HapticFeedbackConstants.VIRTUAL_KEY);

                            // Runs at once on this main thread. The helper's cancellaTutto call
                            // sits between open and close, just as delAllTime does for history.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Delete favourites database

                                    SQLHelper mySQLiteHelper = new SQLHelper(getApplicationContext());
                                    mySQLiteHelper.openToWrite();
                                    mySQLiteHelper.cancellaTutto();
                                    mySQLiteHelper.close();

                                    // Post notification

                                    Notification.Builder notif = new Notification.Builder(getApplicationContext())
                                            .setContentTitle(getString(R.string.favourites))
                                            .setContentText(getString(R.string.msg_prefs_del_all))
                                            .setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_red))
                                            .setSmallIcon(R.drawable.ic_notif_clear)
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                                            .setCategory(Notification.CATEGORY_STATUS)
                                            .setPriority(Notification.PRIORITY_MAX)
                                            .setVibrate(Constants.NOTIF_VIBRATION_DURATION)
                                            .setShowWhen(false)
                                            .setAutoCancel(true);

                                    // Remove hide notification callbacks from the handler in case of a previous notification
                                    // and re post later on
                                    notificationHandler.removeCallbacks(hideNotification);
                                    // Same timing as the history notice, with only the title
                                    // different. Both share one id, so a favourites notice
                                    // replaces a history notice that is still showing.
                                    mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
                                    notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);
                                }
                            });

                            dconfirm_btn.setEnabled(false);
                            dconfirm_btn.setTextColor(getResources().getColor(android.R.color.black));
                        }
                    });

                    // Quality of image for sharing
                    SeekBar seekQuality = (SeekBar) inflatedView.findViewById(R.id.seek_bar_quality);
                    // The preview shows a fixed emoji drawable after a JPEG round trip at the
                    // chosen quality, next to its numeric label.
                    final ImageView compImage = (ImageView) inflatedView.findViewById(R.id.iv_quality_after);
                    final TextView qText = (TextView) inflatedView.findViewById(R.id.tv_settings_quality_n);
                    qText.setText(String.valueOf(flagQuality));
                    // The label and slider are set from flagQuality before the listener is
                    // attached, so this first setProgress writes nothing to preferences.
                    seekQuality.setProgress(flagQuality);

                    // Set the preview image for compression
                    final Bitmap preview = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_117);

                    // Compress and set the preview image
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // Compressing to bytes and decoding them back makes the preview show that
                    // quality's JPEG artefacts. The original bitmap stays untouched and is reused
                    // for every later preview.
                    preview.compress(Bitmap.CompressFormat.JPEG, flagQuality, outStream);
                    Bitmap compressed = BitmapFactory.decodeStream(new ByteArrayInputStream(outStream.toByteArray()));
                    compImage.setImageBitmap(compressed);

                    // Values under 25 show in red and values from 25 up in grey. For example, 24
                    // is red and the default 80 is grey.
                    if (flagQuality < 25) {
                        qText.setTextColor(getResources().getColor(R.color.rosso_chiaro));
                    } else qText.setTextColor(getResources().getColor(R.color.grigio_testo));

                    try {
                        // Closing a ByteArrayOutputStream has no effect, so ignoring the
                        // IOException changes nothing.
                        outStream.close();
                    } catch (IOException e) { /* Ignore */ }

                    // Only progress changes do work; the start and stop tracking callbacks are
                    // empty.
                    seekQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Compress and set the preview image
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            // Each progress change repeats the compress-and-decode round trip at
                            // the new value, so dragging re-encodes the preview once per step.
                            preview.compress(Bitmap.CompressFormat.JPEG, progress, outStream);
                            Bitmap compressed = BitmapFactory.decodeStream(new ByteArrayInputStream(outStream.toByteArray()));
                            compImage.setImageBitmap(compressed);

                            // Store current progress
                            mPrefs.edit()
                                    .putInt(Constants.PREF_KEY_QUALITY, progress)
                                    .apply();

                            // Get the flag for quality image
                            flagQuality = progress;

                            // The preference, the field and the label are all updated on every
                            // change. The next launch reads the saved value, and a rebuilt
                            // settings page shows the field's current value.
                            qText.setText(String.valueOf(flagQuality));

                            if (flagQuality < 25) {
                                qText.setTextColor(getResources().getColor(R.color.rosso_chiaro));
                            } else qText.setTextColor(getResources().getColor(R.color.grigio_testo));

                            try {
                                outStream.close();
                            } catch (IOException e) { /* Ignore */ }
                        }
                    });

                    // Favourites order
                    // Set flags for category in favourites

                    sorting = mPrefs.getString(Constants.PREF_KEY_SORT, getString(R.string.radio_date_sett));

                    // The stored sort name falls back to the date string when none is saved. The
                    // listener is attached before a button is checked below, so that check fires
                    // it and stores the same name again. If the stored string equals none of the
                    // three, no button is checked.
                    RadioGroup rg = (RadioGroup) inflatedView.findViewById(R.id.rg_category);

                    // Set checked subcategory for showing favourites
                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                            // Editor to store preferences
                            SharedPreferences.Editor ed = mPrefs.edit();

                            // An id outside the three cases leaves sorting unchanged, so its
                            // current value is stored again.
                            switch (checkedId) {
                                case R.id.rb_date:
                                    sorting = getString(R.string.radio_date_sett);
                                    break;
                                case R.id.rb_name:
                                    sorting = getString(R.string.radio_name_sett);
                                    break;
                                case R.id.rb_cat:
                                    sorting = getString(R.string.radio_cate_sett);
                                    break;
                            }

                            // Store the group
                            ed.putString(Constants.PREF_KEY_SORT, sorting).apply();
                        }
                    });

                    // Display radio button according to user preference
                    if (sorting.equals(getString(R.string.radio_date_sett))) rg.check(R.id.rb_date);
                    else if (sorting.equals(getString(R.string.radio_name_sett))) rg.check(R.id.rb_name);
                    else if (sorting.equals(getString(R.string.radio_cate_sett))) rg.check(R.id.rb_cat);
                    break;
                case 1:
                    // Page 1 is static info and is the page the dialog opens on.
                    inflatedView = layoutInflater.inflate(R.layout.help_info, null);
                    break;
                case 2:
                    // Page 2 shows thumbnails. Tapping one puts a larger image into the shared
                    // iv_big_send view, and tapping that view hides it again.
                    inflatedView = layoutInflater.inflate(R.layout.help_send, null);
                    inflatedView.findViewById(R.id.iv_send_2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The large view is found from the root of the tapped thumbnail, so
                            // both must sit in the same view hierarchy.
                            v.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_send))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_grid_share));
                            // The inner onClick's own parameter shadows v, so the thumbnail is
                            // kept in tempView; both views lead to the same root.
                            final View tempView = v;
                            // Setting the listener on each thumbnail tap replaces the previous
                            // one, so the large view only ever holds one hide listener.
                            v.getRootView().findViewById(R.id.iv_big_send).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // Same show-and-hide pattern as the thumbnail above, with a different drawable
                    // in the same large view.
                    inflatedView.findViewById(R.id.iv_send_3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_send))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_share_menu));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_send).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    break;
                case 3:
                    // Page 3 uses the same pattern with iv_big_fb for five thumbnails, each
                    // setting its own drawable.
                    inflatedView = layoutInflater.inflate(R.layout.help_take_fb, null);
                    // The large view starts hidden here, so nothing covers the thumbnails until
                    // one is tapped.
                    inflatedView.findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
                    inflatedView.findViewById(R.id.iv_take_fb_2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_fb))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_fb_1));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // This thumbnail shows help_take_menu, which page 4's fourth thumbnail also
                    // uses.
                    inflatedView.findViewById(R.id.iv_take_fb_3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_fb))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_menu));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // Shows the grid image for this page; the tap on the large view hides it
                    // again.
                    inflatedView.findViewById(R.id.iv_take_fb_4).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_fb))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_grid_take_fb));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // Same pattern once more, with the second numbered image of this page.
                    inflatedView.findViewById(R.id.iv_take_fb_5).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_fb))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_fb_2));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // The last thumbnail of page 3, with the third numbered image.
                    inflatedView.findViewById(R.id.iv_take_fb_6).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_fb))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_fb_3));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    break;
                case 4:
                    // Page 4 mirrors page 3, with six thumbnails feeding iv_big_we instead.
                    inflatedView = layoutInflater.inflate(R.layout.help_take_we, null);
                    // Hidden at first, as on page 3, until a thumbnail is tapped.
                    inflatedView.findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
                    inflatedView.findViewById(R.id.iv_take_we_2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_we))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_1));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    inflatedView.findViewById(R.id.iv_take_we_3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_we))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_2));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // Reuses help_take_menu, the same drawable as page 3's third thumbnail.
                    inflatedView.findViewById(R.id.iv_take_we_4).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_we))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_menu));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // Shows this page's grid image; each thumbnail tap replaces the hide listener
                    // on the large view.
                    inflatedView.findViewById(R.id.iv_take_we_5).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_we))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_grid_take_we));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    inflatedView.findViewById(R.id.iv_take_we_6).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_we))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_3));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    // The last thumbnail of page 4, with the fourth numbered image.
                    inflatedView.findViewById(R.id.iv_take_we_7).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
                            ((ImageView) v.getRootView().findViewById(R.id.iv_big_we))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_4));
                            final View tempView = v;
                            v.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tempView.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    break;
                case 5:
                    // Page 5 is a static layout with no listeners.
                    inflatedView = layoutInflater.inflate(R.layout.help_take_all, null);
                    break;
                case 6:
                    // Page 6 holds the store links and the recommend action.
                    inflatedView = layoutInflater.inflate(R.layout.help_store, null);
                    inflatedView.findViewById(R.id.iv_store_link).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same market-then-web fallback as the dialog image, here for a
                            // developer listing.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://developer?id=Example+Developer")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
                            }
                        }
                    });
                    inflatedView.findViewById(R.id.tv_store_rate_app).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the listing for asp.emoticons.app, the package this class is
                            // declared in, with the same web fallback.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=asp.emoticons.app")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/details?id=asp.emoticons.app")));
                            }
                        }
                    });
                    inflatedView.findViewById(R.id.tv_store_recommend).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onClick(View v) {
                            // Below API 11, the older text-only ClipboardManager is used. From 11
                            // on, the text goes in as a ClipData labelled with the app name, and
                            // @SuppressLint covers that newer call for lint.
                            if (Build.VERSION.SDK_INT < 11) {
                                @SuppressWarnings("deprecation")
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(getString(R.string.recommend_text));
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(getString(R.string.app_name), getString(R.string.recommend_text));
                                clipboard.setPrimaryClip(clip);
                            }

                            // Dialog to share
                            Intent avviaShare = new Intent(Intent.ACTION_SEND);
                            // The recommendation text is both copied and offered through a share
                            // chooser titled with dialog_recommend.
                            avviaShare.setType("text/plain");
                            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the chosen activity to be
                            // cleared from this task when the task is reset from the launcher.
                            avviaShare.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            avviaShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_text));
                            avviaShare.putExtra(Intent.EXTRA_HTML_TEXT, getString(R.string.recommend_text));
                            avviaShare.putExtra(Intent.EXTRA_MIME_TYPES, "text/*");
                            startActivity(Intent.createChooser(avviaShare, getString(R.string.dialog_recommend)));
                        }
                    });
                    break;
                case 7:
                    // Page 7 is the static credits layout.
                    inflatedView = layoutInflater.inflate(R.layout.help_credits, null);
                    break;
            }
            // Index 0 makes the page the first child of the container, but the pager places pages
            // by their position, not by child order.
            container.addView(inflatedView,0);
            // The view itself is returned as the key object, which isViewFromObject and
            // destroyItem depend on.
            return inflatedView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Pages the pager drops are removed. Swiping back calls instantiateItem again, so the
            // settings page re-reads preferences and attaches new listeners each time.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {return v == o;}
    }

    @Override
    protected void onDestroy() {
        // Only the main banner is destroyed here; the dialog's ad is destroyed by its own dismiss
        // listener. The null check covers an onCreate that stopped before the ad was made.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so ad work runs
        // only while the activity is in the foreground.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }
    }
}
