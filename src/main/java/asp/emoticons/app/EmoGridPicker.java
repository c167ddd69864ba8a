/*
 * Shows a grid of emoticon drawables for one category, which the launching intent chooses. Tapping
 * a cell puts the emoticon in an animated preview and enables two buttons. The share button saves
 * the selected image as a JPG, records it in the history table through SQLHelper, and returns the
 * file URI as this activity's result. The favourite button inserts the emoticon into the
 * favourites table and shows a notification that is cancelled after a delay. Tapping the preview
 * opens a full-size dialog. A banner ad loads hidden, appears once loaded, and is paused, resumed
 * and destroyed along with the activity.
 */
package asp.emoticons.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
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
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class EmoGridPicker extends AppCompatActivity implements
            View.OnClickListener, AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {

	/**
	 * Category key from the intent: it names the resource arrays to load and is stored as the
	 * category of every database row written here.
	 */
	private String elemento;
	/**
	 * Parallel arrays where one index is one emoticon. The titles array must be at least as long
	 * as the names array, because the adapter and every click index both with the same position.
	 */
	private String[] nomi_file, titoli_files;
	/**
	 * Drawable ids aligned with nomi_file; getIdentifier yields 0 for a name that has no drawable.
	 */
	private int[] Ids;
    private AdView adView;
	/**
	 * Starts at 0, but the buttons stay disabled until onItemClick sets it, so actions only run on
	 * a real selection.
	 */
	private int selectedItem = 0;
	private ImageSwitcher preview;
    private SQLHelper mySQLiteHelper;
    private NotificationManager mNotificationManager;
    /**
     * Cleared by the catch of the favourite branch, so its finally block shows the success
     * notification only when nothing threw.
     */
    private boolean hasWorked = true;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler notificationHandler = new Handler();

    /**
     * Cancels the one notification id both branches use; it is posted with a delay, so each
     * notification disappears after NOTIF_DISPLAY_DURATION.
     */
    private Runnable hideNotification = new Runnable(){
        @Override
        public void run()
        {
        	mNotificationManager.cancel(Constants.NOTIFICATION_ID);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
        final GridView griglia = (GridView) findViewById(R.id.grid);
        findViewById(R.id.btn_grid_share).setOnClickListener(this);
        findViewById(R.id.btn_grid_add_pref).setOnClickListener(this);
        
        final Typeface font = Typeface.createFromAsset(getAssets(), "font.ttf");

        // The launching intent must carry extras holding the category and the title; without
        // extras this is null and the next line throws.
        final Bundle extras = getIntent().getExtras();
        elemento = extras.getString(Constants.ARRAY_FROM_MAIN); // categoria
        final String titolo = extras.getString(Constants.TITLE_FROM_MAIN);
        getSupportActionBar().setTitle(titolo);
        ((TextView) findViewById(R.id.tv_grid_descr)).setTypeface(font);
        
        ((ImageButton) findViewById(R.id.btn_grid_share)).setImageResource(R.drawable.btn_take);
        // Arrays are looked up by name at run time, e.g. a category key "x" reads the file names
        // from array "x" and the titles from array "x_t".
        nomi_file = getResources().getStringArray(getResources().getIdentifier(elemento, "array", getPackageName())); // nomi origine
        titoli_files = getResources().getStringArray(getResources().getIdentifier(elemento.concat("_t"), "array", getPackageName())); // titoli destinazione

        Ids = new int[nomi_file.length];
        
        for (int i = 0; i < nomi_file.length; i++) {
	        Ids[i] = getResources().getIdentifier(nomi_file[i], "drawable", getPackageName()); // costruisce resID in automatico
        }
        
        preview = (ImageSwitcher) findViewById(R.id.is_grid);
        preview.setOnClickListener(this);
        preview.setFactory(this);
        preview.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        preview.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        // Both actions need a selection, so they start disabled and onItemClick enables them.
        findViewById(R.id.btn_grid_share).setEnabled(false);
		findViewById(R.id.btn_grid_add_pref).setEnabled(false);
		
		mySQLiteHelper = new SQLHelper(this);
		
        griglia.setAdapter(new EmoGridAdapter(getApplicationContext(), Ids, titoli_files));
        griglia.setOnItemClickListener(this);
        
        adView = new AdView(this);
        adView.setAdUnitId(Constants.AD_CODE);
        adView.setAdSize(AdSize.SMART_BANNER);
        final LinearLayout ad_lil = (LinearLayout) findViewById(R.id.ADMOB_grid);
        ad_lil.addView(adView);
        // The ad loads while hidden; the listener below shows it only after a successful load, so
        // a failed load takes no screen space.
        AdRequest adRequest = new AdRequest.Builder()
        							.build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
    	
    	adView.setAdListener(new AdListener() {
    	     @Override
    	     public void onAdLoaded() {
    	     	super.onAdLoaded();
    	     	adView.setVisibility(View.VISIBLE);
    	      }
    		});
        
	}
	
	@Override
	public void onClick(View v) {
		// Shared by the error path and the success path of the favourite branch.
		Notification.Builder notif;
		switch (v.getId()) {
		case R.id.btn_grid_share:
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Default URI for the app's external cache file "emoticon.jpg"; it is used again if
			// saving throws NullPointerException.
			Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
					+ File.separator + "Android" + File.separator + "data" + File.separator
					+ getPackageName() + File.separator + "cache", "emoticon.jpg"));
			// When external storage is not mounted, the click does nothing and the activity stays
			// open.
			if (Utils.isExternalStorageWritable()) {

				try {						
				imageUri = FileUtils.saveResToJPG(getApplicationContext(), nomi_file[selectedItem]);
				} catch (NullPointerException e) {
					imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
							+ File.separator + "Android" + File.separator + "data" + File.separator
							+ getPackageName() + File.separator + "cache", "emoticon.jpg"));
				} finally {
				// The finally block runs after both the normal save and the fallback, so the
				// history row is written and the result is returned either way.
				mySQLiteHelper.openToWrite();
				// The history table replaces a row with the same resource name, so sharing an
				// emoticon again moves it to the newest id.
				mySQLiteHelper.createEntryTime(nomi_file[selectedItem], titoli_files[selectedItem], elemento);
				mySQLiteHelper.close();
				
				// The caller reads the image location as a string from the "NOME_FILE_PASS" extra.
				setResult(Activity.RESULT_OK, new Intent().putExtra("NOME_FILE_PASS", imageUri.toString()));
				finish();
				}
			}
			break;			
		case R.id.btn_grid_add_pref:
			
				hasWorked = true;
				try {
					mySQLiteHelper.openToWrite();
					// A repeated resource is silently ignored by the favourites table constraint,
					// so adding it twice still ends in the success notification.
					mySQLiteHelper.creaEntry(nomi_file[selectedItem], titoli_files[selectedItem], elemento);
					mySQLiteHelper.close();
				} catch (Exception e) {
					hasWorked = false;
					mySQLiteHelper.close();
					notif = new Notification.Builder(getApplicationContext())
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
					// Removes any pending hide first, so an older timer cannot cancel this new
					// notification early.
					notificationHandler.removeCallbacks(hideNotification);
			        mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
					notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);					
				} finally {
					if (hasWorked) {
						notif = new Notification.Builder(getApplicationContext())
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
			
			case R.id.is_grid:
				// The share button being enabled shows that an item was selected, so
				// Ids[selectedItem] is a chosen emoticon.
				if(findViewById(R.id.btn_grid_share).isEnabled()) {
					final Dialog dialog = new Dialog(this);
					// A window feature must be requested before content is set, so this precedes
					// setContentView.
					dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					dialog.setContentView(R.layout.big_image_lay);
					dialog.setCancelable(true);
					
					// Tapping the dialog background dismisses it, in addition to the back key
					// allowed by setCancelable.
					dialog.findViewById(R.id.image_bkg).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
						}
					});
			
					((ImageView) dialog.findViewById(R.id.big_image)).setImageResource(Ids[selectedItem]);
					dialog.show();
				}
				break;
			
			default:
				break;
		}
		
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The grid position indexes the parallel arrays directly, because the adapter was built
		// from the same Ids and titoli_files.
		selectedItem = position;
		((TextView) findViewById(R.id.tv_grid_descr)).setText(titoli_files[selectedItem]);
		preview.setBackgroundColor(Color.WHITE);
		preview.setImageResource(Ids[position]);
		findViewById(R.id.btn_grid_share).setEnabled(true);
		findViewById(R.id.btn_grid_add_pref).setEnabled(true);
	}
	
	@Override
	public View makeView() {
		// ImageSwitcher calls this factory for each of its two child views; FIT_CENTER keeps the
		// emoticon's aspect ratio within the full-size frame.
		ImageView i = new ImageView(this);
	    i.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    i.setLayoutParams(new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    return i;
	}
    
    @Override
    protected void onDestroy() {
        // The ad is released before super.onDestroy tears down the activity.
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
        // The ad resumes only after super.onResume, mirroring onPause, which pauses it before
        // super.
        super.onResume();
        if (adView != null) {
            adView.resume();
            
        }
    }
	
}
