/*
 * Shows a category list and hands the user's chosen image file back as an activity result,
 * including to callers that started it with ACTION_IMAGE_CAPTURE. onCreate reads saved
 * preferences, enables or disables the camera and gallery launcher aliases to match them, fills
 * the list, loads a banner ad and records whether this is a capture request and where the caller
 * wants the output. Each pick from EmoGridPicker or FavouritesPicker returns through
 * onActivityResult. That method either writes a JPEG to the caller's output URI, returns a shrunk
 * inline bitmap plus the file URI, or returns only the file URI. The help dialog from the menu
 * hosts a ViewPager whose settings page edits the same preferences (aliases, JPEG quality, sort
 * order) and can wipe history or favourites, posting a notification that a Handler cancels after a
 * delay. flagQuality, mSaveUri and isImageCaptureIntent are written by onCreate or the settings
 * page and read when a result arrives.
 */
package asp.emoticons.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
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
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class EmoActivityPicker extends AppCompatActivity {

	/**
	 * Help dialog from the info menu item. It is kept in a field so its close and background click
	 * listeners can dismiss it, and each info tap replaces it with a new one.
	 */
	private Dialog dialog;
	/**
	 * Banner of the main layout, created once in onCreate and then driven by onPause, onResume and
	 * onDestroy, which skip it while it is null.
	 */
	private AdView adView;
    // Controller to set camera/gallery
    private SharedPreferences mPrefs=null;
    /**
     * Launcher aliases of this package that are switched on or off to list the app as a camera or
     * gallery target. They are named by class string, so these names must match the alias
     * components exactly.
     */
    private ComponentName componentCamera, componentGallery;
    /**
     * Mirror the saved camera and gallery preferences. They are read again whenever the settings
     * page is built.
     */
    private boolean showAsCamera=true, showAsGallery=true;
    /**
     * flagCamera and flagGallery hold the last PackageManager state applied. flagQuality is the
     * JPEG quality passed to Bitmap.compress, which takes 0 to 100; it defaults to 80 and changes
     * with the settings seek bar.
     */
    private int flagCamera, flagGallery, flagQuality;
    // Ref to list xml
    private ListAdapt adapt;

    /**
     * Preferences are read before the aliases are set, and the capture fields are filled here,
     * before any result can arrive in onActivityResult.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("CommitPrefEdits")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Forces AsyncTask to be loaded and initialised here on the main thread; any failure
            // is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        
        // Shared by both delete buttons and by hideNotification, which must use the same manager
        // to cancel what was posted.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarView);
        setSupportActionBar(toolbar);

        // Prefs Alias
        mPrefs=getSharedPreferences(Constants.KEY_APP_PREFS, MODE_PRIVATE);
        // Constants supply the defaults when nothing is saved yet; quality falls back to 80.
        showAsCamera=mPrefs.getBoolean(Constants.PREF_KEY_CAMERA, Constants.SHOWS_CAMERA_DEFAULT);
        showAsGallery=mPrefs.getBoolean(Constants.PREF_KEY_GALLERY, Constants.SHOWS_GALLERY_DEFAULT);
        flagQuality=mPrefs.getInt(Constants.PREF_KEY_QUALITY, 80);

        // Component
        componentCamera = new ComponentName(this.getPackageName(), "asp.emoticons.app.AliasCamera");
        componentGallery = new ComponentName(this.getPackageName(), "asp.emoticons.app.AliasGallery");

        // Decide if it should show as camera or not (update is called always, not only if value changed)
        if(showAsCamera)
            flagCamera = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        else
            flagCamera = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if(showAsGallery)
            flagGallery = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        else 
        	flagGallery = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // Update
        getPackageManager().setComponentEnabledSetting(componentCamera, flagCamera, PackageManager.DONT_KILL_APP);
        // DONT_KILL_APP stops the system from killing this process when a component's enabled
        // state changes.
        getPackageManager().setComponentEnabledSetting(componentGallery, flagGallery, PackageManager.DONT_KILL_APP);
        
        // Our list
        JazzyListView main_contenuto = (JazzyListView) findViewById(R.id.list_main);
        
        // -> call the array of strings
        String[] categorie_img = getResources().getStringArray(R.array.cat);
        // Both arrays go to ListAdapt, which hands back the file name and title for a clicked
        // position through getfileName and getTitle.
        String[] categorie_tit = getResources().getStringArray(R.array.cat_t);
        Typeface.createFromAsset(getAssets(), "font.ttf");
        
        // -> compose the list using ListAdapt (adapter)
        adapt = new ListAdapt( this.getApplicationContext(), categorie_img, categorie_tit);
        // adapt is a field because the click listener below reads it to turn a position into its
        // file name and title.
        main_contenuto.setAdapter(adapt);
        
        // -> what's going to happen
       	main_contenuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Opens the grid for the tapped category. Request code 0 is used here and for both
            // menu launches, so every pick lands in the same onActivityResult path.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
            	// when list is clicked
            	
            	// haptic
            	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            	
            	// create the intent to call the activity
            	Intent avviaGriglia = new Intent()
        		.setClass(EmoActivityPicker.this.getApplicationContext(), EmoGridPicker.class);       		
            	Bundle extras = new Bundle();
            	// EmoGridPicker receives the category through these two extras, keyed by the
            	// Constants names.
            	extras.putString(Constants.ARRAY_FROM_MAIN, adapt.getfileName(position));
            	extras.putString(Constants.TITLE_FROM_MAIN, adapt.getTitle(position));         	            		
        		avviaGriglia.putExtras(extras);
        		
            	// start the activity and wait for return
        		startActivityForResult(avviaGriglia, 0);    
            }
          });


       	// -> ADS
        // Create the adView.
        adView = new AdView(this);
        adView.setAdUnitId(Constants.AD_CODE);
        adView.setAdSize(AdSize.SMART_BANNER);
        LinearLayout layout = (LinearLayout)findViewById (R.id.ADMOB_main);
        layout.addView(adView);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The banner stays GONE until onAdLoaded makes it visible, so a failed load never leaves
        // an empty banner area.
        adView.setVisibility(View.GONE);
	    adView.setAdListener(new AdListener(){
		    @Override
		    public void onAdLoaded(){
		        super.onAdLoaded();
		        adView.setVisibility(View.VISIBLE);
		    }
		});
	      
	      
	      
       	// -> CAMERA INITIALIZATION
       	String action = getIntent().getAction();
       	// Check if we are Going/Doing CAMERA Intent
       	isImageCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
       	// Retrieve CAMERA output EXTRA URI        	
    	if (isImageCaptureIntent) {
		    		        	
    		// mSaveUri is static and shared by all instances. Only a capture request rewrites it
    		// here, and onActivityResult reads it only when isImageCaptureIntent is true.
    		Bundle myExtras = getIntent().getExtras();
    		// A capture without EXTRA_OUTPUT must not write to an earlier caller's URI.
    		mSaveUri = null;
    		if (myExtras != null) {
    			mSaveUri = myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
    		}	        	
    	}
    	
    }

    /**
     * Inflates the toolbar menu whose items onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	// ---------------- MENU ALIAS
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returned to the framework: true for the three handled items, otherwise whatever the
    	// superclass returns.
    	boolean call;
    	switch (item.getItemId()) {
    		// Favourites and history both open FavouritesPicker and differ only in the
    		// INITIAL_VIEW_FAVS extra, 0 here and 1 for history. Its result also returns through
    		// onActivityResult.
    		case R.id.action_favs: call=  true;
    			Intent avviaPrefs = new Intent()
    			.setClass(this.getApplicationContext(), FavouritesPicker.class); 	
    			avviaPrefs.putExtra(Constants.INITIAL_VIEW_FAVS, 0);
    			startActivityForResult(avviaPrefs, 0);
    			break;
    		case R.id.action_chrono: call=  true;
    			Intent avviaChrono = new Intent()
    			.setClass(this.getApplicationContext(), FavouritesPicker.class);
    			avviaChrono.putExtra(Constants.INITIAL_VIEW_FAVS, 1);
    			startActivityForResult(avviaChrono, 0);
    			break;
    		case R.id.action_info: call=  true;
    		    // A fresh dialog is built on every tap. requestFeature must run before
    		    // setContentView, or the window throws.
    		    dialog = new Dialog(this);
    		    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    		    
    		    dialog.setContentView(R.layout.help);
    		    dialog.setCancelable ( true );

    		    
    		    // Ad call
    		    final AdView adView = new AdView(this);
    	        adView.setAdUnitId(Constants.AD_CODE);
    	        adView.setAdSize(AdSize.SMART_BANNER);
    	        LinearLayout layoutAd = (LinearLayout)dialog.findViewById (R.id.ADMobHelp);
    	        layoutAd.addView(adView);
    	        AdRequest adRequest=new AdRequest.Builder().build();
    	        adView.loadAd(adRequest);
    	        adView.setVisibility(View.GONE);
    		    adView.setAdListener(new AdListener(){
    			    @Override
    			    public void onAdLoaded(){
    			        super.onAdLoaded();
    			        adView.setVisibility(View.VISIBLE);
    			    }
    			});
    		    // The dialog's ad goes with the dialog.
    		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		        @Override
    		        public void onDismiss(DialogInterface d) {
    		            adView.destroy();
    		        }
    		    });
    		    
    		    // Both the close button and the background dismiss the dialog through the dialog
    		    // field, which at that point holds this dialog.
    		    View close = dialog.findViewById ( R.id.btn_close_help );
    		    close.setOnClickListener(new View.OnClickListener() {	  
    	 			@Override
    	 			public void onClick(View view) {	 				
    	 				dialog.dismiss();
    	 			}	  
    		    });
    		    
    		    //... and close the dialog if clicked outside
    		    View background = dialog.findViewById(R.id.help_bkg);
    		    background.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {												
						dialog.dismiss();
					}
				});
    		    
    		    // Help pages with tabs
    		    PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) dialog.findViewById(R.id.tabs);
    		    ViewPager pager = (ViewPager) dialog.findViewById(R.id.pager);
    	        HelpPagerAdapter adapter = new HelpPagerAdapter(this);
    	        pager.setAdapter(adapter);
    	        // Position 1 is the info page, so the dialog opens there rather than on the
    	        // settings page at 0.
    	        pager.setCurrentItem(1);
    		    tabs.setViewPager(pager);
    		    
    		    dialog.show();
    			
    			break;
    			
    		default: call=  super.onOptionsItemSelected(item);
    	}
    	    	
        return call;
    }
    
	    /**
	     * Supplies the help dialog's pages. The count and tab titles come from the tabs_titles
	     * array, and instantiateItem builds a view only for positions 0 to 7.
	     */
	    private class HelpPagerAdapter extends PagerAdapter {
	
			/**
			 * Initialised when the adapter is constructed, through the enclosing activity's
			 * resources.
			 */
			private final String[] TITLES = getResources().getStringArray(R.array.tabs_titles);
	
			/**
			 * Used only to get the inflater; the page listeners call the activity's own methods.
			 */
			Context mContext; 
			 
			public HelpPagerAdapter(EmoActivityPicker myActivity) {
				mContext = myActivity.getApplicationContext();
			}
			
			//this method allow to adding titles to special view
			@Override
	        public CharSequence getPageTitle(int position) {
				// Indexes TITLES directly, so the position must be below getCount.
				return TITLES[position];
			}
			
			@Override
			public int getCount() {
				return TITLES.length;
			}
		 
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is its own key, because instantiateItem returns the inflated view
				// itself.
				return view == object;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int pos) {
				
				// Every call inflates a fresh page, so the listeners and displayed values are
				// rebuilt whenever the pager recreates a page.
				LayoutInflater mInflater = (LayoutInflater)
						mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = null;
				switch(pos)
				{
				// Settings page. Each control first shows the saved value, then writes back on
				// every change.
				case 0:		
					//Menu config			
					v = mInflater.inflate(R.layout.help_settings, null);			
					
					// INTENT
					showAsCamera=mPrefs.getBoolean(Constants.PREF_KEY_CAMERA, Constants.SHOWS_CAMERA_DEFAULT);
					// The listener is attached after setChecked, so showing the saved value does
					// not re-apply the component state or rewrite the preference.
					CheckBox helpCheckCamera = (CheckBox) v.findViewById(R.id.help_cb_camera);			
					helpCheckCamera.setChecked(showAsCamera);
					helpCheckCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Decide if it can be show as camera or not
							if(isChecked) 
								flagCamera = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
							else 
								flagCamera = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
							// Update
							getPackageManager().setComponentEnabledSetting(componentCamera,
									flagCamera, PackageManager.DONT_KILL_APP); 
							// apply writes in the background. onCreate reads this key on the next
							// launch and sets the alias to the same state again.
							mPrefs.edit().putBoolean(Constants.PREF_KEY_CAMERA, isChecked).apply();
						}
					});
					
					
					// Same pattern as the camera box, for the gallery alias and its own preference
					// key.
					showAsGallery=mPrefs.getBoolean(Constants.PREF_KEY_GALLERY, Constants.SHOWS_GALLERY_DEFAULT);
					CheckBox helpCheckGallery = (CheckBox) v.findViewById(R.id.help_cb_gallery);	
					helpCheckGallery.setChecked(showAsGallery);		
					helpCheckGallery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Decide if it can be show as gallery or not
							if(isChecked) 
								flagGallery = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
							else 
								flagGallery = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
							// Update
							getPackageManager().setComponentEnabledSetting(componentGallery,
									flagGallery, PackageManager.DONT_KILL_APP); 
							mPrefs.edit().putBoolean(Constants.PREF_KEY_GALLERY, isChecked).apply();
						}
					});
					
					
					//CHRONO
					final Button del_btn_chrono = (Button) v.findViewById(R.id.btn_settings_del_chrono);
		    		// Two-step delete. The first button arms or disarms the confirm button, and
		    		// only the armed confirm button deletes anything.
		    		final Button dconfirm_btn_chrono = (Button) v.findViewById(R.id.btn_settings_confirm_chrono);
										
					del_btn_chrono.setOnClickListener(new View.OnClickListener() {	  
			 			@Override
			 			public void onClick(View clicked) {
							// The enabled state is the toggle, and the colour follows it:
							// rosso_chiaro when armed, black when not.
							if(!dconfirm_btn_chrono.isEnabled()){
								dconfirm_btn_chrono.setEnabled(true);
								dconfirm_btn_chrono.setTextColor(getResources().getColor(R.color.rosso_chiaro));
							}else{
								dconfirm_btn_chrono.setEnabled(false);
								dconfirm_btn_chrono.setTextColor(getResources().getColor(android.R.color.black));
							}					
			 			}	  
				    });		
					
						
					// Clears the history table, posts a notice and then disarms itself, so another
					// delete needs a fresh arming click.
					dconfirm_btn_chrono.setOnClickListener(new View.OnClickListener() {	  
			 			@Override
			 			public void onClick(View clicked) {
			 				// Haptic
			 				clicked.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			 				// On UI thread
			 				runOnUiThread(new Runnable() {
			 					@SuppressWarnings("deprecation")
			 					public void run() {
			 						//delete all entries from SQLite Database
			 						SQLHelper mySQLiteHelper = new SQLHelper(EmoActivityPicker.this.getApplicationContext());
			 						// Open, delete and close run in that order. The helper is
			 						// created for each click and not kept.
			 						mySQLiteHelper.openToWrite();
			 						mySQLiteHelper.delAllTime();
			 						mySQLiteHelper.close();
			 						// notification
			 						Notification.Builder builder = new Notification.Builder(EmoActivityPicker.this.getApplicationContext())
						            		 .setContentTitle(getString(R.string.chronology))
								             .setContentText(getString(R.string.msg_prefs_del_all))
								             .setColor(Utils.getRGBColor(EmoActivityPicker.this.getApplicationContext(), R.color.notif_red))
								             .setSmallIcon(R.drawable.ic_notif_clear)
								             .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
								             .setCategory(Notification.CATEGORY_STATUS)
								             .setPriority(Notification.PRIORITY_MAX)
								             .setVibrate(Constants.NOTIF_VIBRATION_DURATION)
								             .setShowWhen(false)
								             .setAutoCancel(true);
						             // Removing the pending hide first restarts the timer, so a
						             // second delete within the delay keeps its notice for the
						             // full NOTIF_DISPLAY_DURATION.
						             notificationHandler.removeCallbacks(hideNotification);
						             // Both delete buttons share NOTIFICATION_ID, so a newer
						             // notice replaces an older one instead of stacking.
						             mNotificationManager.notify(Constants.NOTIFICATION_ID, builder.build());
						             notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);
			 					}
			 				});
			 				// Runs after the Runnable, because runOnUiThread executes immediately
			 				// when called on the UI thread, as it is inside onClick.
			 				dconfirm_btn_chrono.setEnabled(false);
			 				dconfirm_btn_chrono.setTextColor(getResources().getColor(android.R.color.black));
			 			}	  
				    });

					
					
					//FAVOURITES
					final Button del_btn = (Button) v.findViewById(R.id.btn_settings_del);
		    		// Same two-step pattern as the history pair, but confirming calls
		    		// cancellaTutto and titles the notice with the favourites string.
		    		final Button dconfirm_btn = (Button) v.findViewById(R.id.btn_settings_confirm);
										
					del_btn.setOnClickListener(new View.OnClickListener() {	  
			 			@Override
			 			public void onClick(View clicked) {
							if(!dconfirm_btn.isEnabled()){
								dconfirm_btn.setEnabled(true);
								dconfirm_btn.setTextColor(getResources().getColor(R.color.rosso_chiaro));
							}else{
								dconfirm_btn.setEnabled(false);
								dconfirm_btn.setTextColor(getResources().getColor(android.R.color.black));
							}					
			 			}	  
				    });		
					
						
					dconfirm_btn.setOnClickListener(new View.OnClickListener() {	  
			 			@Override
			 			public void onClick(View clicked) {
			 				// Haptic
			 				clicked.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			 				// On UI thread
			 				runOnUiThread(new Runnable() {
			 					@SuppressWarnings("deprecation")
			 					public void run() {
			 						//delete all entries from SQLite Database
			 						SQLHelper mySQLiteHelper = new SQLHelper(EmoActivityPicker.this.getApplicationContext());
			 						mySQLiteHelper.openToWrite();
			 						mySQLiteHelper.cancellaTutto();
			 						mySQLiteHelper.close();
			 						// notification
			 						Notification.Builder builder = new Notification.Builder(EmoActivityPicker.this.getApplicationContext())
						            		 .setContentTitle(getString(R.string.favourites))
								             .setContentText(getString(R.string.msg_prefs_del_all))
								             .setColor(Utils.getRGBColor(EmoActivityPicker.this.getApplicationContext(), R.color.notif_red))
								             .setSmallIcon(R.drawable.ic_notif_clear)
								             .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
								             .setCategory(Notification.CATEGORY_STATUS)
								             .setPriority(Notification.PRIORITY_MAX)
								             .setVibrate(Constants.NOTIF_VIBRATION_DURATION)
								             .setShowWhen(false)
								             .setAutoCancel(true);
						             notificationHandler.removeCallbacks(hideNotification);
						             mNotificationManager.notify(Constants.NOTIFICATION_ID, builder.build());
						             notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);
			 					}
			 				});
			 				dconfirm_btn.setEnabled(false);
			 				dconfirm_btn.setTextColor(getResources().getColor(android.R.color.black));
			 			}	  
				    });					
					
					
					

					// Quality
					SeekBar seekQuality = (SeekBar) v.findViewById(R.id.seek_bar_quality);
					final ImageView compImage = (ImageView) v.findViewById(R.id.iv_quality_after);
					final TextView qText = (TextView)v.findViewById(R.id.tv_settings_quality_n);			
					// Label and bar start from flagQuality, which comes from onCreate or from an
					// earlier change on this page.
					qText.setText(String.valueOf(flagQuality));
					seekQuality.setProgress(flagQuality);
					// A fixed sample drawable is compressed at the chosen quality and decoded
					// back, so the preview shows the real JPEG loss at that setting.
					final Bitmap preview = BitmapFactory.decodeResource(getResources(),R.drawable.emoji_117);
			        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			        preview.compress(Bitmap.CompressFormat.JPEG, flagQuality, outStream);
			        Bitmap compressed = BitmapFactory.decodeStream(new ByteArrayInputStream(outStream.toByteArray()));		        
			        compImage.setImageBitmap(compressed);
					// Values under 25 show in rosso_chiaro; for example 24 turns red and 25 stays
					// grey.
					if(flagQuality < 25)
						qText.setTextColor(getResources().getColor(R.color.rosso_chiaro));
					else qText.setTextColor(getResources().getColor(R.color.grigio_testo));					
			        
			        // Closing a ByteArrayOutputStream has no effect; the catch is only there for
			        // the checked exception.
			        try {
						outStream.close();
		            } catch (IOException ignored) { }

			           seekQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			           {	           

			                  // Attached after setProgress, so opening the page does not rewrite
			                  // the saved quality. Each change recompresses the preview, saves the
			                  // value and updates flagQuality, which the next result in
			                  // onActivityResult uses.
			                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				                  {	
				            	        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				                        preview.compress(Bitmap.CompressFormat.JPEG, progress, outStream);
				                        Bitmap compressed = BitmapFactory.decodeStream(new ByteArrayInputStream(outStream.toByteArray()));		                        
				                        compImage.setImageBitmap(compressed);
				                        mPrefs.edit().putInt(Constants.PREF_KEY_QUALITY, progress).apply();
				                        flagQuality = progress;
				                        qText.setText(String.valueOf(flagQuality));
				            			if(flagQuality < 25)
				        					qText.setTextColor(getResources().getColor(R.color.rosso_chiaro));	
				            			else qText.setTextColor(getResources().getColor(R.color.grigio_testo));		
				                        try {
											outStream.close();
						                } catch (IOException ignored) { }
				                 }

				           public void onStartTrackingTouch(SeekBar seekBar) { }

				           public void onStopTrackingTouch(SeekBar seekBar) { }

			            });	
					
					            
					
					
					// Sorting
					sorting=mPrefs.getString(Constants.PREF_KEY_SORT, getString(R.string.radio_date_sett));
					final RadioGroup rg = (RadioGroup)v.findViewById(R.id.rg_category);
					// Registered before rg.check below, so restoring the saved button fires it
					// once and writes the same value back.
					rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					    public void onCheckedChanged(RadioGroup group, int checkedId) {
			
							SharedPreferences.Editor ed;
							ed=mPrefs.edit();
							
					        switch(checkedId)
					        {
					        case R.id.rb_date:			       			        	
					       	    sorting =  getString(R.string.radio_date_sett);
			        	        break;
					            
					        case R.id.rb_name:			       		
					       	    sorting =  getString(R.string.radio_name_sett);
			        	        break;
					            
					        case R.id.rb_cat:
					        	sorting =  getString(R.string.radio_cate_sett);
			        	        break;
			        	        
			        	    // An unknown id keeps the previous sorting value, and that value is
			        	    // saved unchanged.
			        	    default:			        	        
			        	        break;
					        }
					        
					        ed.putString(Constants.PREF_KEY_SORT, sorting).apply();
					    }
					});
		   	   	 
					 // A saved value matching none of the three strings leaves the group in the
					 // state the layout inflated.
					 if(sorting.equals(getString(R.string.radio_date_sett)))
					      rg.check(R.id.rb_date);
					 else 
						 if(sorting.equals(getString(R.string.radio_name_sett)))
							 rg.check(R.id.rb_name);
					 else 
						 if(sorting.equals(getString(R.string.radio_cate_sett)))
							 rg.check(R.id.rb_cat);
					 	
					break;
				// Pages 1, 5 and 7 are plain layouts with no listeners.
				case 1: 
					//info dalla community
					v = mInflater.inflate(R.layout.help_info, null);
					break;
				case 2: 
					//how to send
					v = mInflater.inflate(R.layout.help_send, null);

					// Tapping a thumbnail fills the page's shared large image with a matching
					// drawable and shows it; tapping the large image hides it again.
					final View ivSend2 = v.findViewById(R.id.iv_send_2);
					// The large image keeps its space in the layout while hidden.
					v.findViewById(R.id.iv_big_send).setVisibility(View.INVISIBLE);
					ivSend2.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						// Lookups go through the root view, so they search the whole dialog
	 						// window and not only this page.
	 						clicked.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_send))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_grid_share));

	 						
	 						// The large image gets a new listener on every thumbnail tap, but it
	 						// always does the same thing: hide the image.
	 						clicked.getRootView().findViewById(R.id.iv_big_send).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					// Same as the previous thumbnail, with the share-menu drawable.
					final View ivSend3 = v.findViewById(R.id.iv_send_3);
					ivSend3.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_send))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_share_menu));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_send).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_send).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					
					break;
				// Same thumbnail and large-image pattern, using iv_big_fb with five thumbnails.
				case 3: 
					//how to take fb
					v = mInflater.inflate(R.layout.help_take_fb, null);
					
					final View ivTake2 = v.findViewById(R.id.iv_take_fb_2);
					v.findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
					ivTake2.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_fb))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_fb_1));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					// Each further thumbnail differs only in the drawable it puts into iv_big_fb.
					final View ivTake3 = v.findViewById(R.id.iv_take_fb_3);
					ivTake3.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_fb))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_menu));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					final View ivTake4 = v.findViewById(R.id.iv_take_fb_4);
					ivTake4.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_fb))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_grid_take_fb));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					final View ivTake5 = v.findViewById(R.id.iv_take_fb_5);
					ivTake5.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_fb))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_fb_2));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});		
					

					final View ivTake6 = v.findViewById(R.id.iv_take_fb_6);
					ivTake6.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_fb))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_fb_3));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_fb).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_fb).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});					
					
					
					break;
				// Same pattern again, using iv_big_we with six thumbnails.
				case 4: 
					//how to take we
					v = mInflater.inflate(R.layout.help_take_we, null);
					
					
					final View ivTake2We = v.findViewById(R.id.iv_take_we_2);
					// Hidden at build time, like the other large images, until a thumbnail is
					// tapped.
					v.findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
					ivTake2We.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_we))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_1));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					final View ivTake3We = v.findViewById(R.id.iv_take_we_3);
					ivTake3We.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_we))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_2));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					final View ivTake4We = v.findViewById(R.id.iv_take_we_4);
					ivTake4We.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_we))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_menu));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					final View ivTake5We = v.findViewById(R.id.iv_take_we_5);
					ivTake5We.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_we))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_grid_take_we));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					final View ivTake6We = v.findViewById(R.id.iv_take_we_6);
					ivTake6We.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_we))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_3));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					final View ivTake7We = v.findViewById(R.id.iv_take_we_7);
					ivTake7We.setOnClickListener(new View.OnClickListener() { 
	 					public void onClick(View clicked) { 				
	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.VISIBLE);
	 						
	 						((ImageView) clicked.getRootView().findViewById(R.id.iv_big_we))
	 							.setImageDrawable(getResources().getDrawable(R.drawable.help_take_we_4));

	 						
	 						clicked.getRootView().findViewById(R.id.iv_big_we).setOnClickListener(new View.OnClickListener() {
	 							public void onClick(View v2) {
	 								v2.getRootView().findViewById(R.id.iv_big_we).setVisibility(View.INVISIBLE);
	 							}
	 						});
	 						
	 						
	 					} 
	 				});
					
					break;
				case 5: 
					//how to take all
					v = mInflater.inflate(R.layout.help_take_all, null);
					break;
				// Store page. Each link first tries the store app's market URI and falls back to
				// the web URL when no activity handles it.
				case 6: 
					//store links
					v = mInflater.inflate(R.layout.help_store, null);	
					
					
					final View iv_link = v.findViewById(R.id.iv_store_link);
					
					iv_link.setOnClickListener(new View.OnClickListener() {	  
			 			@SuppressLint("NewApi") @Override
			 			public void onClick(View clicked) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example+Studio")));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
							}
			 			}	  
				    });
					
					final View tv_rate_app = v.findViewById(R.id.tv_store_rate_app);
					
					tv_rate_app.setOnClickListener(new View.OnClickListener() {	  
			 			@SuppressLint("NewApi") @Override
			 			public void onClick(View clicked) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=asp.emoticons.app")));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=asp.emoticons.app")));
							}
			 			}	  
				    });
					
					final View tv_recommend = v.findViewById(R.id.tv_store_recommend);
					
					tv_recommend.setOnClickListener(new View.OnClickListener() {	  
			 			@SuppressWarnings("deprecation")@SuppressLint("NewApi") @Override
			 			public void onClick(View clicked) {
							// Before API 11 only the text ClipboardManager exists; later the
							// ClipData API is used. Either way the text is copied before the share
							// chooser opens.
							if (Build.VERSION.SDK_INT < 11) {
								android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
								clipboard.setText(getString(R.string.recommend_text));
							} else {
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
								android.content.ClipData clip = android.content.ClipData.newPlainText(getString(R.string.app_name), getString(R.string.recommend_text));
								clipboard.setPrimaryClip(clip);
							}
								// Offers the same recommend text as plain text through a chooser,
								// so the user picks a target each time.
								Intent avviaShare = new Intent(Intent.ACTION_SEND);						
								avviaShare.setType("text/plain");								
								avviaShare.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);						
								avviaShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_text));
								avviaShare.putExtra(Intent.EXTRA_HTML_TEXT, getString(R.string.recommend_text)); 
								avviaShare.putExtra(Intent.EXTRA_MIME_TYPES, "text/*");							
								startActivity(Intent.createChooser(avviaShare, getString(R.string.dialog_recommend)));
			 			}	  
				    });
					
					
					break;
				case 7: 
					//credits				
					v = mInflater.inflate(R.layout.help_credits, null);
					break;
				}
				
				// The returned view is also the key that isViewFromObject compares and destroyItem
				// removes.
				container.addView(v, 0);	
		       
				return v;
			}
			
			/* Remove the page view */
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pairs with instantiateItem: the key object is the page view, so it can be
				// removed directly.
				container.removeView((View) object);
			}
			
		}
    
    // ---------------- END MENU
    
	private static final int COMPUTE_INITIAL_SIZE_JUST_BOUNDS = -1;
	/**
	 * Both constants are -1. Passing COMPUTE_INITIAL_SIZE_JUST_BOUNDS as minSideLength therefore
	 * means "no side-length limit" in computeInitialSampleSize.
	 */
	private static final int COMPUTE_SIZE_UNCONSTRAINED = -1;
	/**
	 * Static, so it outlives any single instance; onCreate resets it for each capture request.
	 */
	private static Uri mSaveUri = null;
	/**
	 * True only when the launch action was ACTION_IMAGE_CAPTURE; it selects the capture branches
	 * of onActivityResult.
	 */
	private boolean isImageCaptureIntent;
	private NotificationManager mNotificationManager;
	/**
	 * Current sort key string, loaded and saved by the settings page.
	 */
	private String sorting;
	
	
	/**
	 * Created when the activity is constructed on the main thread, so hideNotification runs there.
	 */
	private final Handler notificationHandler = new Handler();
	
	/**
	 * Cancels the delete notice once NOTIF_DISPLAY_DURATION has passed. Both delete buttons
	 * schedule it.
	 */
	@SuppressWarnings("deprecation")
	private Runnable hideNotification = new Runnable() {
	   public void run() {		   
		    mNotificationManager.cancel(Constants.NOTIFICATION_ID);
	   }
	};

	
    /**
     * lowerBound is the smallest factor that keeps w*h/factor² within maxNumOfPixels; upperBound
     * is the largest that keeps both sides at least minSideLength. For a 1600x1200 bound with
     * maxNumOfPixels 51200, sqrt(1920000/51200) is 6.12, so lowerBound is 7. minSideLength is
     * unconstrained, so upperBound is 128, and 7 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
    {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == COMPUTE_SIZE_UNCONSTRAINED) ? 1 : (int) Math
            .ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == COMPUTE_SIZE_UNCONSTRAINED) ? 128 : (int) Math.min(Math
            .floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the pixel cap needs more shrinking than the side limit allows, the pixel cap wins;
        // lowerBound 10 against upperBound 4 returns 10.
        if (upperBound < lowerBound)
        {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // Both limits unconstrained give 1, meaning full size. Otherwise whichever limit was
        // actually given decides.
        if ((maxNumOfPixels == COMPUTE_SIZE_UNCONSTRAINED) && (minSideLength == COMPUTE_SIZE_UNCONSTRAINED))
        {
            return 1;
        }
        else if (minSideLength == COMPUTE_SIZE_UNCONSTRAINED)
        {
            return lowerBound;
        }
        else
        {
            return upperBound;
        }
    }

    
    /**
     * Rounds the initial factor up to a power of two while it is at most 8, and to a multiple of 8
     * above that. So 3 becomes 4, 7 becomes 8, and 13 becomes (13+7)/8*8 = 16.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
        int maxNumOfPixels)
    {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8)
        {
            roundedSize = 1;
            while (roundedSize < initialSize)
            {
                roundedSize <<= 1;
            }
        }
        else
        {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
    
    
	/**
	 * Receives the pick from EmoGridPicker or FavouritesPicker. Only RESULT_OK is handled, and
	 * data must then carry the NOME_FILE_PASS extra. Any other result code leaves this activity
	 * open with no result set.
	 */
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
    		Bundle extras = data.getExtras();
    		// This string is opened as a URL by loadBitmap and also parsed as a Uri whose encoded
    		// path names a local file, so it must be valid as both.
    		String nomefile = extras.getString("NOME_FILE_PASS");
    		

    		// Decoded even outside a capture request, where the bitmap goes unused and the result
    		// is built from the file name alone.
    		Bitmap bitmap = loadBitmap(nomefile);
    		// A capture whose file can't be read has no picture to hand back: the user is told,
    		// and the activity closes with no result.
    		if (bitmap == null && isImageCaptureIntent) {
    			Toast.makeText(this, getString(R.string.error_camera), Toast.LENGTH_LONG).show();
    			finish();
    			return;
    		}
    		        		
        	// -> CAMERA
    		
    		if (mSaveUri != null && isImageCaptureIntent) {

    	        // The caller supplied EXTRA_OUTPUT, so the picture is written there as JPEG at
    	        // flagQuality and the result is RESULT_OK with no Intent.
    	        OutputStream outputStream = null;
    	        try {
    	            outputStream = getContentResolver().openOutputStream(mSaveUri);
    	            bitmap.compress(
    	            		Bitmap.CompressFormat.JPEG, flagQuality, outputStream);
    				// Flush and close run inside the try so that write errors reach the catches;
    				// closeSilently then also closes the stream on every path.
    				outputStream.flush();
    				outputStream.close();
    				
    				setResult(RESULT_OK);
    				finish();
    				
    			}catch (IOException ex) {

    				// A generic I/O error has occurred. The user is told, and the activity closes.
    				Toast.makeText(this, getString(R.string.error_camera),
    	                    Toast.LENGTH_LONG).show();
    				finish();
    			} catch (SecurityException se){

    				// Arises when the caller's URI gives no write access; handled the same way as
    				// an I/O error.
    				Toast.makeText(this, getString(R.string.error_camera),
    	                    Toast.LENGTH_LONG).show();
    				
    				finish();
    			}finally {
    	            // Also runs after the catches, where the stream may never have opened and is
    	            // null.
    	            closeSilently(outputStream);
    	        }
    	        
    	        

    		} else if(isImageCaptureIntent) {
    			
    	        // No output URI was given, so the picture is returned inline, first re-encoded at
    	        // flagQuality and then decoded down to the pixel cap below.
    	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	        bitmap.compress(Bitmap.CompressFormat.JPEG, flagQuality, stream);
    	        byte[] byteArray = stream.toByteArray();

    	        Bitmap nBitmap = null;
    	        
				try {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only width and height from the JPEG bytes, which is all
					// computeSampleSize needs.
					options.inJustDecodeBounds = true;
	        		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
	        		final int IMAGE_MAX_SIZE = 51200;		        		
	        		// With a cap of 51200 pixels, a 1600x1200 picture gets factor 8 and decodes to
	        		// 200x150, which is 30000 pixels.
	        		options.inSampleSize = computeSampleSize(options, COMPUTE_INITIAL_SIZE_JUST_BOUNDS, IMAGE_MAX_SIZE);
	        		options.inJustDecodeBounds = false;
	        		options.inDither = false;
	        		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
	        		// The second pass decodes the real pixels at that factor in ARGB_8888.
	        		nBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

			
				} catch (OutOfMemoryError oom) {
					
					Toast.makeText(this, getString(R.string.error_camera),
		                    Toast.LENGTH_LONG).show();
					
					finish();
				}
	        
	        	// From API 23 the file is exposed as a content URI through this app's
	        	// FileProvider, whose authority is the package name plus ".fileprovider"; earlier
	        	// versions get the raw parsed Uri. Read and write grants go to the receiver, and
	        	// the "data" extra carries the reduced bitmap.
	        	if (Build.VERSION.SDK_INT >= 23)
	        		setResult(RESULT_OK,
	        				new Intent("inline-data", 
	        				FileProvider.getUriForFile(getApplicationContext(), 
	        						this.getApplicationContext().getPackageName() + ".fileprovider", 
							    new File(Uri.parse(nomefile).getEncodedPath()))
	        				).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
	        				).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
	        				).putExtra("data", nBitmap));
	        	else setResult(RESULT_OK,
	        				new Intent("inline-data", 
	        				Uri.parse(nomefile)
	        				).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
	        				).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
	        				).putExtra("data", nBitmap));

				finish();
       		
    		} else {
            // everything went fine  
	    		    		
	        	if (Build.VERSION.SDK_INT >= 23)
	        		setResult(RESULT_OK,
	        				new Intent("inline-data", 
	        				FileProvider.getUriForFile(getApplicationContext(), 
	        						this.getApplicationContext().getPackageName() + ".fileprovider", 
							    new File(Uri.parse(nomefile).getEncodedPath()))
	        				).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
	        				).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	        	else setResult(RESULT_OK,
    				new Intent("inline-data", 
    				Uri.parse(nomefile)
    				).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    				).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
				// Finishes after the same API-dependent URI result as the capture branch, but
				// without the inline bitmap.
				finish();        		
    		}	
           
        }
            
	}
	
    // Silently close the given <code>Closeable</code> object, and ignore any
    // possible exception.
    private static void closeSilently(Closeable c) {
        // Null is accepted so finally blocks can pass a stream that never opened.
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }
	    
    /**
     * Opens the URL string with URLConnection, decodes the stream through a 4096-byte buffer and
     * returns the bitmap. It returns null when opening, reading or decoding fails; the exception
     * is only printed.
     */
    private Bitmap loadBitmap(String url) {
	    Bitmap bitmap = null;
	    InputStream in = null;
	    BufferedInputStream buf = null;
	    try {	
	        URLConnection conn = new URL(url).openConnection();
	        conn.connect();
	        in = conn.getInputStream();
	        buf = new BufferedInputStream(in, 4096);
	        bitmap = BitmapFactory.decodeStream(buf);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        // Close the bufferedInputStream
	        if (buf != null) {
	        	try {
	        		buf.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }

	        // The raw stream is closed separately as well, so it is still released if the buffer
	        // was never created.
	        if (in != null) {
	        	try {
	        		in.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
	    }
	    return bitmap;
	}
    	 
    
    @Override
    protected void onDestroy() {
      // Destroys only the main banner; the help dialog's ad is destroyed by its own dismiss
      // listener.
      if (adView!=null) {
        adView.destroy();
      }      
      super.onDestroy();
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
      // Pauses the main banner together with the activity, before the superclass call.
      if (adView!=null) {
        adView.pause();
      }      
      super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
      // The superclass goes first and the banner resumes after it, the reverse of the order in
      // onPause.
      super.onResume();
      if (adView!=null) {
        adView.resume();
      }      
    }
}
