/*
 * Screen that shows one category of emoticons as a grid and lets the user preview, favourite or
 * share the selected one. onCreate takes an array resource name and a title from the launching
 * intent, resolves the drawable names, the matching "_t" titles and the drawable ids, and hands
 * ids and titles to EmoGridAdapter. Tapping a cell sets selectedItem, which the preview dialog,
 * the favourite button and the share button all read afterwards. Favouriting and sharing write
 * through SQLHelper and post a notification that a Handler cancels after a short delay. Sharing
 * also advances a persisted counter that decides when an interstitial is loaded; onResume then
 * shows it through the static Constants.TO_SHOW flag.
 */
package asp.emoticons.app;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class EmoGrid extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {

    private ImageSwitcher preview;
    private String elemento;
    private NotificationManager mNotificationManager;
    private SQLHelper mySQLiteHelper;
    /**
     * nomi_file, titoli_files and Ids are parallel arrays indexed by grid position.
     */
    private String[] nomi_file;
    private String[] titoli_files;
    private int[] Ids;
    /**
     * Starts at 0, but both action buttons stay disabled until onItemClick sets a real position.
     */
    private int selectedItem = 0;
    /**
     * Set to true before each favourite insert and to false in its catch, so the finally block
     * posts the success notification only when no exception was thrown.
     */
    private boolean hasWorked = true;
    private AdView adView;
    static int mShareCount = 0;
    private SharedPreferences mPrefs = null;
    private InterstitialAd interstitialAd;

    /**
     * Runs hideNotification after a delay so each status notification disappears on its own.
     */
    private final Handler notificationHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setContentView(R.layout.grid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarView);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        GridView griglia = (GridView) findViewById(R.id.grid);

        findViewById(R.id.btn_grid_share).setOnClickListener(this);
        findViewById(R.id.btn_grid_add_pref).setOnClickListener(this);

        Typeface font = Typeface.createFromAsset(getAssets(), "font.ttf");

        mPrefs = getSharedPreferences(Constants.KEY_APP_PREFS, MODE_PRIVATE);

        // The launching intent must carry both ARRAY_FROM_MAIN and TITLE_FROM_MAIN.
        Bundle extras = getIntent().getExtras();
        elemento = extras.getString(Constants.ARRAY_FROM_MAIN);
        final String titolo = extras.getString(Constants.TITLE_FROM_MAIN);

        getSupportActionBar().setTitle(titolo);

        TextView tvDescr = (TextView) findViewById(R.id.tv_grid_descr);
        tvDescr.setTypeface(font);

        // Resources are looked up by name at run time. For elemento "x" the names come from array
        // "x" and the titles from array "x_t". The adapter counts cells by the titles but indexes
        // Ids by position, so both arrays need the same length.
        nomi_file = getResources().
                getStringArray(getResources().
                        getIdentifier(elemento, "array", getPackageName()));
        titoli_files = getResources().
                getStringArray(getResources().
                        getIdentifier(elemento.concat("_t"), "array", getPackageName()));

        Ids = new int[nomi_file.length];
        // getIdentifier returns 0 when no drawable has that name, so a misspelt entry yields an id
        // of 0 in that cell.
        for (int i = 0; i < nomi_file.length; i++) {
            Ids[i] = getResources().getIdentifier(nomi_file[i], "drawable", getPackageName());
        }

        preview = (ImageSwitcher) findViewById(R.id.is_grid);
        preview.setOnClickListener(this);
        // makeView supplies the two ImageViews the switcher alternates between, and the fade
        // animations cross-fade them on each selection.
        preview.setFactory(this);
        preview.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        preview.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));

        // Disabled until a cell is tapped. The share button's enabled state later doubles as the
        // "something is selected" check for the preview.
        findViewById(R.id.btn_grid_share).setEnabled(false);
        findViewById(R.id.btn_grid_add_pref).setEnabled(false);

        mySQLiteHelper = new SQLHelper(this);

        EmoGridAdapter mAdapter = new EmoGridAdapter(getApplicationContext(), Ids, titoli_files);
        griglia.setAdapter(mAdapter);

        griglia.setOnItemClickListener(this);

        /** AdMob **/
        adView = new AdView(this);
        adView.setAdUnitId(Constants.AD_CODE);
        adView.setAdSize(AdSize.SMART_BANNER);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ADMOB_grid);
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // gestione pubblicità
        adView.setVisibility(View.GONE);
        // The banner stays GONE until an ad actually loads, so a failed load leaves no empty
        // strip.
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {

            // Tapping the preview opens a full-size dialog of the selected drawable, but only
            // after a selection has enabled the share button.
            case R.id.is_grid:
                if (!(findViewById(R.id.btn_grid_share).isEnabled()))
                    break;
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.big_image_lay);
                dialog.setCancelable(true);
                // Tapping the dialog background closes it. It is also cancelable with the back
                // button.
                dialog.findViewById(R.id.image_bkg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ImageView bigImage = (ImageView) dialog.findViewById(R.id.big_image);
                bigImage.setImageResource(Ids[selectedItem]);
                dialog.show();
                break;

            // Adds the selected emoticon to favourites. If the insert throws, the helper is closed
            // and a red error notification is posted instead of the yellow success one.
            case R.id.btn_grid_add_pref:
                hasWorked = true;
                try {
                    mySQLiteHelper.openToWrite();
                    mySQLiteHelper.creaEntry(nomi_file[selectedItem], titoli_files[selectedItem], elemento);
                    mySQLiteHelper.close();
                } catch (Exception e) {
                    hasWorked = false;
                    mySQLiteHelper.close();
                    Notification.Builder notif = new Notification.Builder(getApplicationContext())
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.msg_prefs_no))
                            .setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_red))
                            .setSmallIcon(R.drawable.ic_notif_error)
                            .setLargeIcon(FileUtils.getNotificationBitmap(this, nomi_file[selectedItem]))
                            .setCategory(Notification.CATEGORY_STATUS)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setVibrate(Constants.NOTIF_VIBRATION_DURATION)
                            .setShowWhen(false)
                            .setAutoCancel(true);
                    // Any pending hide is dropped before notifying. Otherwise an earlier delayed
                    // cancel could remove this new notification early. Both notifications use the
                    // same id, so the new one replaces the old.
                    notificationHandler.removeCallbacks(hideNotification);
                    mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
                    notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);
                } finally {
                    if (hasWorked) {
                        Notification.Builder notif = new Notification.Builder(getApplicationContext())
                                .setContentTitle(getString(R.string.msg_prefs_ok))
                                .setContentText(titoli_files[selectedItem])
                                .setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_yellow))
                                .setSmallIcon(R.drawable.ic_notif_thumb_up)
                                .setLargeIcon(FileUtils.getNotificationBitmap(this, nomi_file[selectedItem]))
                                .setCategory(Notification.CATEGORY_STATUS)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setVibrate(Constants.NOTIF_VIBRATION_DURATION)
                                .setShowWhen(false)
                                .setAutoCancel(true);
                        notificationHandler.removeCallbacks(hideNotification);
                        mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
                        notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);
                    }
                }
                break;

            // Shares the selected emoticon as an image. The URI defaults to emoticon.jpg under the
            // app's external cache folder and falls back there if saveResToJPG throws a
            // NullPointerException.
            case R.id.btn_grid_share:
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // fallback nel caso di totale fallimento
                Uri imageUri = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory()
                        + File.separator
                        + "Android"
                        + File.separator
                        + "data" + File.separator + getPackageName()
                        + File.separator
                        + "cache", "emoticon.jpg"));
                // When external storage is not writable, nothing is recorded or shared, but the
                // share counter below still advances.
                if (Utils.isExternalStorageWritable()) {
                    try {
                        imageUri = FileUtils.saveResToJPG(getApplicationContext(), nomi_file[selectedItem]);
                    } catch (NullPointerException e) {
                        // fallback in caso di fallimento
                        imageUri = Uri.fromFile(new File(Environment
                                .getExternalStorageDirectory()
                                + File.separator
                                + "Android"
                                + File.separator
                                + "data" + File.separator + getPackageName()
                                + File.separator
                                + "cache", "emoticon.jpg"));
                    } finally {
                        // qui creo l'entry dei recenti
                        mySQLiteHelper.openToWrite();
                        // Records the share in the recents table before the chooser opens,
                        // whichever URI was chosen.
                        mySQLiteHelper.createEntryTime(nomi_file[selectedItem], titoli_files[selectedItem], elemento);
                        mySQLiteHelper.close();
                        // qui condivido
                        Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                        // Lets the receiving app read the image URI.
                        shareImageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareImageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareImageIntent.setType("image/*");
                        startActivity(Intent.createChooser(shareImageIntent, getString(R.string.dialog_share)));
                    }
                }
                // qui gestisco lo il display pubblicita'
                mShareCount = mPrefs.getInt(Constants.KEY_SHARE_COUNT, 0);
                if (mShareCount < Constants.SHOW_EVERY - 1) {
                    Constants.TO_SHOW = false;
                    mPrefs.edit().putInt(Constants.KEY_SHARE_COUNT, mShareCount + 1).apply();
                } else {
                    Constants.TO_SHOW = true;
                    mPrefs.edit().putInt(Constants.KEY_SHARE_COUNT, 0).apply();
                }
                // The interstitial is only requested here. It is shown in onResume when the user
                // comes back from the chooser.
                if (Constants.TO_SHOW) {
                    interstitialAd = new InterstitialAd(this);
                    interstitialAd.setAdUnitId(Constants.AD_INTER);
                    AdRequest adRequestInterstitial = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequestInterstitial);
                }
                break;
        }
    }

    /**
     * Records the tapped position, shows its title and image in the preview, and enables the
     * favourite and share buttons.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedItem = position;
        TextView tvDescr = (TextView) findViewById(R.id.tv_grid_descr);
        tvDescr.setText(titoli_files[selectedItem]);
        // A white background is set only once something is selected, so the empty preview keeps
        // the layout's own background.
        preview.setBackgroundColor(Color.WHITE);
        preview.setImageResource(Ids[position]);
        findViewById(R.id.btn_grid_share).setEnabled(true);
        findViewById(R.id.btn_grid_add_pref).setEnabled(true);
    }

    /**
     * Builds each ImageSwitcher child: fills the switcher and scales the drawable to fit without
     * cropping.
     */
    public View makeView() {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ScaleType.FIT_CENTER);
        LayoutParams frl = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        iv.setLayoutParams(frl);
        return iv;
    }

    /**
     * Cancels the shared notification id, whichever notification is currently showing.
     */
    private Runnable hideNotification = new Runnable() {
        public void run() {
            mNotificationManager.cancel(Constants.NOTIFICATION_ID);
        }
    };

    /**
     * The banner is released before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // TO_SHOW is static, so a pending ad survives across screens until shown. If the
        // interstitial has already loaded, it is shown now. Otherwise a listener shows it as soon
        // as it loads, and the flag is cleared only once it is actually shown.
        if (Constants.TO_SHOW) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                Constants.TO_SHOW = false;
            } else if (interstitialAd != null) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            Constants.TO_SHOW = false;
                        }
                    }
                });
            }
        }
    }
}
