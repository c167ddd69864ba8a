/*
 * Shows two tabbed grids of emoticons, one from the favourites query and one from the time query
 * of SQLHelper, and lets the user pick, delete or cross-add entries. loadData reads both cursors
 * into parallel arrays of resource names, titles, categories and drawable ids, and keeps the
 * cursors so long-press handlers can turn a grid position into a row id. Tapping a cell stores its
 * index in a static selection field and enables the take button. Taking saves the drawable as a
 * JPG, records it with createEntryTime, returns the file Uri as the activity result and finishes.
 * Each database write posts reloadGrids, and each notification shown here is cancelled later by
 * one shared Runnable.
 */
package asp.emoticons.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class FavouritesPicker extends AppCompatActivity {

	/**
	 * fNamesPREF, elementiFAV and idsFAV are parallel: index i in each describes the i-th row of
	 * cursorFAV, which is also the i-th grid cell.
	 */
	private String [] fNamesPREF ;
	private String [] elementiFAV ;
	private int [] idsFAV ;
	private GridView grigliaF;
	private ImageSwitcher previewF;
	/**
	 * Static, so it outlives a single instance, but instantiateItem resets it to 0 each time the
	 * page is built. It is only meaningful once the take button has been enabled by a tap.
	 */
	private static int selectedItemF = 0 ;
	private GridView grigliaT;
	private ImageSwitcher previewT;
	private static int selectedItemT = 0 ;
	/**
	 * Empty-list messages, shown whenever the matching id array has length 0.
	 */
	private TextView msgFAV, msgTIM;
	private SharedPreferences mPrefs = null ;
	/**
	 * These cursors stay in fields after loadData so the long-press handlers can move to a grid
	 * position and read that row's id.
	 */
	private Cursor cursorFAV, cursorTIME;
	private SQLHelper mySQLiteHelper ;
	private AdView adView ;
	private NotificationManager mNotificationManager ;
	/**
	 * Notifications are hidden by posting hideNotification here. Each show first removes any
	 * pending hide, so the timer always counts from the latest notification.
	 */
	private final Handler notificationHandler = new Handler();
	private Runnable hideNotification = new Runnable() {
		@Override
		public void run() {
			mNotificationManager.cancel(Constants.NOTIFICATION_ID);
		}
	};
	/**
	 * The time-list arrays mirror the favourites arrays index for index, built from cursorTIME.
	 */
	private String fNamesTime[], elementiTIME[], catsFAV[], catsTIME[];
	private int  idsTime[] ;
	private Typeface font;
	/**
	 * Set to false only by the add-to-favourites catch block, and set back to true once the
	 * failure notification has been shown.
	 */
	private boolean hasWorked = true;

	@Override
	protected void onCreate (Bundle savedInstanceState){
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fav_time);
		
		Toolbar toolbar = findViewById(R.id.toolbarView);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					finish();
			}
			});
		PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
		ViewPager pager = findViewById(R.id.pager);
		FavTimePagerAdapter adapter = new FavTimePagerAdapter(this);

		pager.setAdapter(adapter);
		// The starting tab comes from the launching intent, and defaults to 0, the favourites
		// page.
		pager.setCurrentItem(getIntent().getIntExtra(Constants.INITIAL_VIEW_FAVS,0));
		tabs.setTextSize(Utils.getSp(getResources(), Constants.TAB_TEXT_SIZE));
		tabs.setViewPager(pager);

		// instantiateItem uses mPrefs, font and mySQLiteHelper. They are set here, after
		// setAdapter, and the pager builds its pages on its first layout pass, which comes later.
		mPrefs = getSharedPreferences(Constants.KEY_APP_PREFS, MODE_PRIVATE);
		font = Typeface.createFromAsset(getAssets(), "font.ttf");
		mySQLiteHelper = new SQLHelper(this);

		adView = new AdView(this);
		adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		adView.setAdSize(AdSize.SMART_BANNER);
		((LinearLayout) findViewById(R.id.ADMOB_prefs)).addView(adView);
		// The banner starts hidden and becomes visible only when the listener reports a loaded ad,
		// so a failed load leaves no empty space.
		adView.loadAd(new AdRequest.Builder().build());
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Rebuilds all eight arrays from the database and opens the helper for the duration. Both
	 * instantiateItem branches and reloadGrids call it, so every rebuild refreshes both lists.
	 */
	private void loadData () {
		// load FAVOURITES list
		ArrayList<String> prefsfileNameFAV = new ArrayList<> ();
		ArrayList<String> prefsTitlesFAV = new ArrayList<> ();
		ArrayList<String> prefsCatFAV = new ArrayList<> ();

		ArrayList<String> prefsfileNameTIME = new ArrayList<> ();
		ArrayList<String> prefsTitlesTIME = new ArrayList<> ();
		ArrayList<String> prefsCatTIME = new ArrayList<> ();
		mySQLiteHelper.openToWrite();

		// The favourites order comes from the "prefsSort" preference. When none is saved, the
		// default is the string resource radio_date_sett.
		// Each load replaces both cursors, so the last load's ones are closed first.
		if (cursorFAV != null) cursorFAV.close();
		cursorFAV = mySQLiteHelper.queryAll(mPrefs.getString(Constants.PREF_KEY_SORT,getString(R.string.radio_date_sett)));
		// On an empty cursor isAfterLast is already true, so the loop runs zero times and every
		// array ends with length 0.
		cursorFAV.moveToFirst();
		while (!cursorFAV.isAfterLast()) {
			prefsfileNameFAV.add(cursorFAV.getString(cursorFAV.getColumnIndex(SQLHelper.KEY_RES)));

			prefsTitlesFAV.add(cursorFAV.getString(cursorFAV.getColumnIndex(SQLHelper.KEY_NAME)));
			prefsCatFAV.add(cursorFAV.getString(cursorFAV.getColumnIndex(SQLHelper.KEY_CATEGORY)));
			cursorFAV.moveToNext();
		}
		fNamesPREF = new String[prefsfileNameFAV.size()];
		// toArray fills the presized array and returns it, so the sizes of the three arrays always
		// match the row count.
		fNamesPREF = prefsfileNameFAV.toArray(fNamesPREF);
		elementiFAV = new String[prefsTitlesFAV.size()];
		elementiFAV = prefsTitlesFAV.toArray(elementiFAV);
		catsFAV = new String[prefsCatFAV.size()];
		catsFAV = prefsCatFAV.toArray(catsFAV);

		prefsCatFAV.clear();
		prefsfileNameFAV.clear();
		prefsTitlesFAV.clear();

		idsFAV = new int[fNamesPREF.length];
		for (int i = 0; i < fNamesPREF.length; i++) {
			// getIdentifier returns 0 when no drawable has that name, so a stale name yields id 0
			// at that index rather than an exception here.
			idsFAV[i] = getResources().getIdentifier(fNamesPREF[i], "drawable", getPackageName());
		}

		//load TIME list sqlite
		if (cursorTIME != null) cursorTIME.close();
		cursorTIME = mySQLiteHelper.queryAllTime();
		cursorTIME.moveToFirst();
		while (!cursorTIME.isAfterLast()) {
			prefsfileNameTIME.add(cursorTIME.getString(cursorTIME.getColumnIndex(SQLHelper.KEY_RES)));

			prefsTitlesTIME.add(cursorTIME.getString(cursorTIME.getColumnIndex(SQLHelper.KEY_NAME)));
			prefsCatTIME.add(cursorTIME.getString(cursorTIME.getColumnIndex(SQLHelper.KEY_CATEGORY)));
			cursorTIME.moveToNext();
		}
		fNamesTime = new String[prefsfileNameTIME.size()];
		fNamesTime = prefsfileNameTIME.toArray(fNamesTime);
		elementiTIME = new String[prefsTitlesTIME.size()];
		elementiTIME = prefsTitlesTIME.toArray(elementiTIME);
		catsTIME = new String [prefsCatTIME.size()];
		catsTIME = prefsCatTIME.toArray(catsTIME);

		prefsCatTIME.clear();
		prefsfileNameTIME.clear();
		prefsTitlesTIME.clear();

		idsTime = new int[fNamesTime.length];
		for (int i = 0; i < fNamesTime.length; i++) {
			idsTime[i] = getResources().getIdentifier(fNamesTime[i], "drawable", getPackageName());
		}

		// Only the helper is closed; cursorFAV and cursorTIME stay referenced until the next
		// loadData closes them.
		mySQLiteHelper.close();
	}

	/**
	 * Called after any insert or delete, always through a post, so it runs after the click handler
	 * returns. It reaches into grigliaF, grigliaT, previewF and previewT, so both pages must
	 * already have been built. Previews and take buttons are reset because the old selected index
	 * may no longer match the new arrays.
	 */
	private void reloadGrids (){
		loadData();
		grigliaF.setAdapter(new EmoGridAdapter (this.getApplicationContext(), idsFAV, elementiFAV));
		grigliaT.setAdapter(new EmoGridAdapter (this.getApplicationContext(), idsTime, elementiTIME));
		// New adapters already carry the new arrays, so invalidateViews only forces the visible
		// cells to redraw.
		grigliaF.invalidateViews();
		grigliaT.invalidateViews();
		// Unlike instantiateItem, which hides the message with GONE, this toggles between VISIBLE
		// and INVISIBLE, so the message keeps its space in the layout.
		if (idsFAV.length ==0)
			msgFAV.setVisibility(View.VISIBLE);
		else
			msgFAV.setVisibility(View.INVISIBLE);
		if (idsTime.length==0)
			msgTIM.setVisibility(View.VISIBLE);
		else
			msgTIM.setVisibility(View.INVISIBLE);

		previewF.setImageResource(R.drawable.no_select);
		((TextView) ((View) previewF.getParent()).findViewById(R.id.tv_prefs_prew)).setText(R.string.preview_no_item);
		// Looked up on the whole activity, so this works for whichever page holds the button.
		findViewById(R.id.btn_prefs_shareP).setEnabled(false);

		previewT.setImageResource(R.drawable.no_select);
		((TextView) ((View) previewT.getParent()).findViewById(R.id.tv_prefs_prew)).setText(R.string.preview_no_item);
		findViewById(R.id.btn_prefs_shareT).setEnabled(false);
	}

	@Override
	protected void onDestroy() {
		if (adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			// The ad is paused before the activity pauses and resumed after it resumes, so it
			// never runs while the activity is not in the foreground.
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
	}

	/**
	 * Serves exactly two built pages, position 0 for favourites and 1 for the time list. Any
	 * further position from the title array adds nothing and returns null.
	 */
	private class FavTimePagerAdapter extends PagerAdapter {

		Context mContext;

		public FavTimePagerAdapter (FavouritesPicker myActivity){
			mContext = myActivity.getApplicationContext();
		}

		/**
		 * Runs when the adapter is constructed, using the outer activity's resources. getCount
		 * follows this array's length.
		 */
		private final String[] TITLES = getResources().getStringArray(R.array.tabs_fav_time);

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = null;

			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (position){
				case 0:
					// Inflated without a parent; the page is attached to the container at the end
					// of this case.
					page = layoutInflater.inflate(R.layout.fav,null);
					// The arrays must be current before the empty check and the adapter below read
					// idsFAV and elementiFAV.
					loadData();


					msgFAV= page.findViewById(R.id.fav_message);
					msgFAV.setText(getString(R.string.no_favourites));

					((TextView) page.findViewById(R.id.tv_prefs_prew)).setTypeface(font);

					((ImageButton) page.findViewById(R.id.btn_prefs_shareP)).setImageResource(R.drawable.btn_take);

					page.findViewById(R.id.btn_prefs_shareP).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

							// Fallback Uri pointing at the app's external cache JPG. It is kept if
							// saveResToJPG throws a NullPointerException.
							Uri pathToJPG = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator
									+ getPackageName() + File.separator + "cache", "emoticon.jpg"));
							// When external storage is not writable, the click does nothing at
							// all: no save, no entry, no result.
							if ( Utils.isExternalStorageWritable() ) {

								try {
									pathToJPG = FileUtils.saveResToJPG(FavouritesPicker.this.getApplicationContext(), fNamesPREF[selectedItemF]);
								} catch (NullPointerException e) {
									pathToJPG = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator
									+ getPackageName() + File.separator + "cache", "emoticon.jpg"));
								} finally {
									mySQLiteHelper.openToWrite();
									mySQLiteHelper.createEntryTime(fNamesPREF[selectedItemF], elementiFAV[selectedItemF], catsFAV[selectedItemF]);
									mySQLiteHelper.close();
									// Posted rather than called directly, so the grids rebuild
									// after this handler returns. finish() is also called here.
									grigliaF.post(new Runnable() {
										@Override
										public void run() {
											reloadGrids();
										}
									});
									setResult(RESULT_OK, new Intent ().putExtra("NOME_FILE_PASS", pathToJPG.toString()));
									finish();
								}

							}
						}
					});

					previewF = page.findViewById(R.id.iv_prefs_prew);
					// The switcher alternates between two views made by this factory, each filling
					// the frame and scaling the image to fit, so the fade animations cross between
					// them.
					previewF.setFactory(new ViewSwitcher.ViewFactory() {
						@Override
						public View makeView() {
							ImageView myView = new ImageView(getApplicationContext());
							myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							myView.setLayoutParams(new
									ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
							return myView;
						}
					});
					previewF.setInAnimation(AnimationUtils.loadAnimation(FavouritesPicker.this.getApplicationContext(),android.R.anim.fade_in));
					previewF.setOutAnimation(AnimationUtils.loadAnimation(FavouritesPicker.this.getApplicationContext(),android.R.anim.fade_out));

					// Every rebuild of this page starts with no selection. The take button stays
					// disabled until a cell is tapped.
					selectedItemF = 0;
					page.findViewById(R.id.btn_prefs_shareP).setEnabled(false);

					grigliaF= page.findViewById(R.id.gridF);
					// When there are favourites the message is removed from layout with GONE.
					// Otherwise it keeps its default visibility.
					if (idsFAV.length > 0){

						msgFAV.setVisibility(View.GONE);
					}

					final View inflatedView = page;

					// The enabled take button doubles as the "an item is selected" flag, so the
					// enlarged view only opens after a tap.
					previewF.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (inflatedView.findViewById(R.id.btn_prefs_shareP).isEnabled()) {
								final Dialog dialog = new Dialog(FavouritesPicker.this);
								// requestFeature must come before setContentView on the dialog's
								// window, or the framework rejects it.
								dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
								dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
								dialog.setContentView(R.layout.big_image_lay);
								dialog.setCancelable(true);
								// Tapping the image background dismisses the enlarged view.
								// setCancelable(true) also lets the back key dismiss it.
								dialog.findViewById(R.id.image_bkg).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								((ImageView) dialog.findViewById(R.id.big_image)).setImageResource(idsFAV[selectedItemF]);
								dialog.show();
							}
						}
					});

					grigliaF.setAdapter(new EmoGridAdapter (getApplicationContext(), idsFAV, elementiFAV));
					// Confirms deletion of the long-pressed favourite. The cursor position matches
					// the grid position because the arrays were built in cursor order. Returning
					// false reports the long press as not consumed.
					grigliaF.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
													   View item, int position, long id) {
							item.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							// A fresh ImageView shows the same drawable as the pressed cell,
							// inside the confirmation dialog.
							ImageView delView = new ImageView (getApplicationContext());
							delView.setImageDrawable(((ImageView)item.findViewById(R.id.ivTassello)).getDrawable());
							cursorFAV.moveToPosition(position);
							final int item_id = cursorFAV.getInt(cursorFAV.getColumnIndex(SQLHelper.KEY_IDRIGA));
							AlertDialog.Builder delOneDialog = new AlertDialog.Builder(FavouritesPicker.this);
							delOneDialog.setTitle(getString(R.string.del_dialog_title));
							delOneDialog.setIcon(R.drawable.in_del);
							delOneDialog.setView(delView);
							// On yes, the row is deleted by its id, a notification is shown and
							// the grids are rebuilt.
							delOneDialog.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mySQLiteHelper.openToWrite();
									mySQLiteHelper.cancellaEntry(item_id);
									mySQLiteHelper.close();

									Notification.Builder notif = new Notification.Builder(FavouritesPicker.this.getApplicationContext())
											.setContentTitle(getString(R.string.favourites))
											.setContentText(getString(R.string.msg_prefs_del))
											.setColor(Utils.getRGBColor(FavouritesPicker.this.getApplicationContext(),R.color.notif_red))
											.setSmallIcon(R.drawable.ic_notif_thumb_down)
											.setLargeIcon(FileUtils.getNotificationBitmap(FavouritesPicker.this.getApplicationContext(),fNamesPREF[position]))
											.setCategory(Notification.CATEGORY_STATUS).setPriority(Notification.PRIORITY_MAX).setVibrate(Constants.NOTIF_VIBRATION_DURATION)
													.setShowWhen(false)
											.setAutoCancel(true);
									// Remove, show, then re-post. If two deletes happen in quick
									// succession, the first hide is dropped and the notification
									// disappears NOTIF_DISPLAY_DURATION after the second one.
									notificationHandler.removeCallbacks(hideNotification);
									mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
									notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);

									grigliaF.post(new Runnable() {
										@Override
										public void run() {
											reloadGrids();
										}
									});
								}
							});
							// The no button only dismisses the dialog, which AlertDialog buttons
							// do by default.
							delOneDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							delOneDialog.show();
							return false;
						}
					});

					// A tap records the index, fills the label and preview from the same index,
					// and enables the take button that the preview click and the take click both
					// check.
					grigliaF.setOnItemClickListener (new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
							selectedItemF = position;
							((TextView) inflatedView.findViewById(R.id.tv_prefs_prew)).setText(elementiFAV[selectedItemF]);
							previewF.setBackgroundColor(Color.WHITE);
							previewF.setImageResource(idsFAV[position]);
							inflatedView.findViewById(R.id.btn_prefs_shareP).setEnabled(true);
						}});
					page.invalidate();
					// Index 0 in the container. The same view is returned as the page key, and
					// isViewFromObject compares identity.
					container.addView(page,0);
					break;

				// Builds the time-list page the same way as case 0, plus a button that copies the
				// selected entry into favourites.
				case 1:
					View inflatedViewT = layoutInflater.inflate(R.layout.time,null);

					// Reloads both lists, including favourites, so arrays for the other page are
					// refreshed too.
					loadData();

					msgTIM = inflatedViewT.findViewById(R.id.fav_message);
					msgTIM.setText(getString(R.string.no_time));

					((TextView) inflatedViewT.findViewById(R.id.tv_prefs_prew)).setTypeface(font);

					// Adds the selected time entry through creaEntry. Any exception turns into a
					// failure notification instead. The button is never disabled, so with no tap
					// selectedItemT is 0. On an empty list fNamesTime[0] throws, the catch sets
					// hasWorked to false, and the failure notification shows with no large icon.
					inflatedViewT.findViewById(R.id.btn_time_add_prefT).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								mySQLiteHelper.openToWrite();
								mySQLiteHelper.creaEntry(fNamesTime[selectedItemT], elementiTIME[selectedItemT], catsTIME[selectedItemT]);
								mySQLiteHelper.close();
							} catch (Exception e) {
								hasWorked = false;
								mySQLiteHelper.close();
							} finally {
								// Failure branch: the large icon is used only when selectedItemT
								// is within fNamesTime, so the out-of-range case above does not
								// throw again.
								if (hasWorked == false){
									Notification.Builder notif = new Notification.Builder(FavouritesPicker.this.getApplicationContext())
											.setContentTitle(getString(R.string.app_name))
											.setContentText(getString(R.string.msg_prefs_no))
											.setColor(Utils.getRGBColor(FavouritesPicker.this.getApplicationContext(),R.color.notif_red))
											.setSmallIcon(R.drawable.ic_notif_error)
											.setLargeIcon(selectedItemT < fNamesTime.length ? FileUtils.getNotificationBitmap(FavouritesPicker.this.getApplicationContext(),fNamesTime[selectedItemT]) : null)
											.setCategory(Notification.CATEGORY_STATUS).setPriority(Notification.PRIORITY_MAX).setVibrate(Constants.NOTIF_VIBRATION_DURATION)
													.setShowWhen(false)
											.setAutoCancel(true);
									notificationHandler.removeCallbacks(hideNotification);
									mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
									notificationHandler.postDelayed(hideNotification, Constants.NOTIF_DISPLAY_DURATION);
									hasWorked = true;
									// Returning from finally skips the success notification and
									// the reload, since nothing was written.
									return;
								}
								// Success branch. The text comes from the label view found by id
								// in the activity's layout.
								Notification.Builder notif = new Notification.Builder(FavouritesPicker.this.getApplicationContext())
										.setContentTitle(getString(R.string.msg_prefs_ok))
										.setContentText(((TextView) findViewById(R.id.tv_prefs_prew)).getText().toString())
										.setColor(Utils.getRGBColor(FavouritesPicker.this.getApplicationContext(),R.color.notif_yellow))
										.setSmallIcon(R.drawable.ic_notif_thumb_up)
										.setLargeIcon(FileUtils.getNotificationBitmap(FavouritesPicker.this.getApplicationContext(),fNamesTime[selectedItemT]))
										.setCategory(Notification.CATEGORY_STATUS).setPriority(Notification.PRIORITY_MAX).setVibrate(Constants.NOTIF_VIBRATION_DURATION)
												.setShowWhen(false)
										.setAutoCancel(true);
								notificationHandler.removeCallbacks(hideNotification);
								mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
								notificationHandler.postDelayed(hideNotification,Constants.NOTIF_DISPLAY_DURATION);
								// The favourites list has changed, so both grids are rebuilt after
								// the handler returns.
								grigliaF.post(new Runnable() {
									@Override
									public void run() {
										reloadGrids();
									}
								});
							}
						}
					});

					((ImageButton) inflatedViewT.findViewById(R.id.btn_prefs_shareT)).setImageResource(R.drawable.btn_take);

					// Same flow as the favourites take button, but it reads the time arrays and
					// selectedItemT before recording, returning the Uri and finishing.
					inflatedViewT.findViewById(R.id.btn_prefs_shareT).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

							Uri pathToJPG = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator
									+ getPackageName() + File.separator + "cache", "emoticon.jpg"));
							if (Utils.isExternalStorageWritable()) {
								try {
									pathToJPG = FileUtils.saveResToJPG(FavouritesPicker.this.getApplicationContext(), fNamesTime[selectedItemT]);
								} catch (NullPointerException e) {
									pathToJPG = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator
											+ getPackageName() + File.separator + "cache", "emoticon.jpg"));
								} finally {
									mySQLiteHelper.openToWrite();
									mySQLiteHelper.createEntryTime(fNamesTime[selectedItemT], elementiTIME[selectedItemT], catsTIME[selectedItemT]);
									mySQLiteHelper.close();
									grigliaT.post(new Runnable() {
										@Override
										public void run() {
											reloadGrids();
										}
									});
									setResult(RESULT_OK, new Intent().putExtra("NOME_FILE_PASS", pathToJPG.toString()));
									finish();
								}
							}
						}
					});

					previewT = inflatedViewT.findViewById(R.id.iv_prefs_prew);
					previewT.setFactory(new ViewSwitcher.ViewFactory() {
						@Override
						public View makeView() {
							ImageView myView = new ImageView(getApplicationContext());
							myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							myView.setLayoutParams(new
									ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
							return myView;
						}
					});
					previewT.setInAnimation(AnimationUtils.loadAnimation(FavouritesPicker.this.getApplicationContext(),android.R.anim.fade_in));
					previewT.setOutAnimation(AnimationUtils.loadAnimation(FavouritesPicker.this.getApplicationContext(),android.R.anim.fade_out));
					// Like the favourites page, selection restarts at 0 with the take button
					// disabled.
					selectedItemT = 0;
					inflatedViewT.findViewById(R.id.btn_prefs_shareT).setEnabled(false);

					grigliaT= inflatedViewT.findViewById(R.id.gridT);

					// The enlarged-preview listener is attached only when the list had items when
					// this page was built. A page built while empty keeps no preview click
					// listener even after reloadGrids fills it.
					if (idsTime.length > 0){
						msgTIM.setVisibility(View.GONE);
						previewT.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (inflatedViewT.findViewById(R.id.btn_prefs_shareT).isEnabled()) {
									final Dialog dialog = new Dialog(FavouritesPicker.this);
									dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
									dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
									dialog.setContentView(R.layout.big_image_lay);
									dialog.setCancelable(true);
									dialog.findViewById(R.id.image_bkg).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									((ImageView) dialog.findViewById(R.id.big_image)).setImageResource(idsTime[selectedItemT]);
									dialog.show();
								}
							}
						});
					}

					grigliaT.setAdapter(new EmoGridAdapter (getApplicationContext(), idsTime, elementiTIME));

					// Same as the favourites long press, but the row id comes from cursorTIME and
					// the row is removed with delEntryTime.
					grigliaT.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
													   View item, int position, long id) {
							item.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

							ImageView delView = new ImageView (getApplicationContext());
							delView.setImageDrawable(((ImageView)item.findViewById(R.id.ivTassello)).getDrawable());
							cursorTIME.moveToPosition(position);
							final int item_id = cursorTIME.getInt(cursorTIME.getColumnIndex(SQLHelper.KEY_IDRIGA));
							AlertDialog.Builder delOneDialog = new AlertDialog.Builder(FavouritesPicker.this);
							delOneDialog.setTitle(getString(R.string.del_dialog_title));
							delOneDialog.setIcon(R.drawable.icsb_time_rem);
							delOneDialog.setView(delView);
							delOneDialog.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mySQLiteHelper.openToWrite();
									mySQLiteHelper.delEntryTime(item_id);
									mySQLiteHelper.close();

									Notification.Builder notif = new Notification.Builder(FavouritesPicker.this.getApplicationContext())
											.setContentTitle(getString(R.string.chronology))
											.setContentText(getString(R.string.msg_prefs_del))
											.setColor(Utils.getRGBColor(FavouritesPicker.this.getApplicationContext(),R.color.notif_red))
											.setSmallIcon(R.drawable.ic_notif_thumb_down)
											.setLargeIcon(FileUtils.getNotificationBitmap(FavouritesPicker.this.getApplicationContext(),fNamesTime[position]))
											.setCategory(Notification.CATEGORY_STATUS).setPriority(Notification.PRIORITY_MAX).setVibrate(Constants.NOTIF_VIBRATION_DURATION)
													.setShowWhen(false)
											.setAutoCancel(true);
									notificationHandler.removeCallbacks(hideNotification);
									mNotificationManager.notify(Constants.NOTIFICATION_ID, notif.build());
									notificationHandler.postDelayed(hideNotification,Constants.NOTIF_DISPLAY_DURATION);

									// Posted through grigliaT so the rebuild follows the dialog's
									// click handling.
									grigliaT.post(new Runnable() {
										@Override
										public void run() {
											reloadGrids();
										}
									});
								}
							});
							delOneDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							delOneDialog.show();
							return false;
						}
					});

					// Mirrors the favourites tap: it sets selectedItemT and enables the time
					// page's take button.
					grigliaT.setOnItemClickListener (new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
							selectedItemT = position;
							((TextView) inflatedViewT.findViewById(R.id.tv_prefs_prew)).setText(elementiTIME[selectedItemT]);
							previewT.setBackgroundColor(Color.WHITE);
							previewT.setImageResource(idsTime[position]);
							inflatedViewT.findViewById(R.id.btn_prefs_shareT).setEnabled(true);
						}});
					inflatedViewT.invalidate();
					container.addView(inflatedViewT,0);
					// Makes the returned object the view that was added, which isViewFromObject
					// and destroyItem rely on.
					page = inflatedViewT;
					break;

				default:
					break;
			}

			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Removing a page drops its view. When the pager builds it again, instantiateItem
			// reloads the data and resets that page's selection.
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}
	}
}
