/*
 * Shows two tabbed grids of emoticons: the favourites read through queryAll, and a second list
 * read through queryAllTime. loadData fills index-aligned arrays (resource name, title, category,
 * drawable id) for both lists. It also keeps both cursors open, so that a long press can map a
 * grid position to a row id. The pager adapter builds each page and writes its views into the
 * activity's fields. It wires tap-to-preview, long-press-to-delete and a share button on both
 * pages, and an add-to-favourites button on the second. Every database change posts reloadGrids,
 * which re-queries both lists and resets both previews. A banner ad stays hidden until it loads,
 * and a share counter decides when an interstitial is shown back in onResume.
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
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

public class Favourites extends AppCompatActivity {

	/**
	 * Supplies the favourites sort key read by loadData and the persisted share counter used by
	 * both share buttons.
	 */
	private SharedPreferences mPrefs = null;
	/**
	 * Only a copy of the counter read from preferences at each share; the preference is where the
	 * count is kept between shares.
	 */
	static int mShareCount;
	/**
	 * The name, title and category arrays are index-aligned with each other, with the drawable id
	 * arrays and with grid positions. Index i in each array describes the i-th grid cell of that
	 * page.
	 */
	private String[] fNamesPREF, fNamesTime;
	private String[] elementiFAV, elementiTIME;
	private String[] catsFAV, catsTIME;
	/**
	 * Grid positions last tapped on each page; instantiateItem resets them to 0, and reloadGrids
	 * leaves them as they are.
	 */
	private int selectedItemF, selectedItemT;
	private SQLHelper mySQLiteHelper;
	/**
	 * Left open after loadData so that long-press handlers can read the row id at a grid position.
	 * Their row order matches the arrays because both come from the same pass.
	 */
	private Cursor cursorFAV, cursorTIME;
	private ImageSwitcher previewF, previewT;
	private GridView grigliaF, grigliaT;
	private TextView msgFAV, msgTIM;
	private Typeface font;
	/**
	 * Drawable resource ids resolved from the stored names; getIdentifier gives 0 for a name with
	 * no matching drawable.
	 */
	private int[] idsFAV, idsTime;
	private AdView adView;
	private InterstitialAd interstitialAd;
	private NotificationManager mNotificationManager;
	/**
	 * All notifications here share one id. Each path removes a pending hideNotification before
	 * posting a new one, so the dismiss delay restarts from the latest notice.
	 */
	private final Handler notificationHandler = new Handler();
	private Runnable hideNotification = new Runnable() {
		public void run() {
			mNotificationManager.cancel(Constants.NOTIFICATION_ID);
		}
	};
	/**
	 * Set by the add-to-favourites click so that its finally block knows whether the insert
	 * succeeded.
	 */
	private boolean hasWorked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fetched before anything else because hideNotification and every notification path use
		// it.
		mNotificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_time);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarView);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Get the ViewPager and set the PagerAdapter so that it can display items
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// Building a page calls loadData and sets up the grids, so the adapter relies on fields
		// that are assigned further down in this method.
		FavTimePagerAdapter adapter = new FavTimePagerAdapter(this);
		viewPager.setAdapter(adapter);
		// open the requested tab, the "Favourites" tab by default
		viewPager.setCurrentItem(getIntent().getIntExtra(Constants.INITIAL_VIEW_FAVS, 0));
		// Bind the tabs to the ViewPager
		tabs.setTextSize(Utils.getSp(getResources(), Constants.TAB_TEXT_SIZE));
		tabs.setViewPager(viewPager);
		// Get the SharedPreferences
		mPrefs = getSharedPreferences(Constants.KEY_APP_PREFS, Context.MODE_PRIVATE);
		// Get the Typeface
		font = Typeface.createFromAsset(getAssets(), "font.ttf");
		// Get the SQLHelper
		mySQLiteHelper = new SQLHelper(this);
		// ADMOB
		adView = new AdView(this);
		adView.setAdUnitId(Constants.AD_CODE);
		adView.setAdSize(AdSize.SMART_BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ADMOB_prefs);
		layout.addView(adView);
		// The banner is requested and then hidden with GONE, so it takes no space; the listener
		// below makes it visible only once an ad has arrived.
		adView.loadAd(new AdRequest.Builder().build());
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Display the Ad when loaded
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Rebuilds all data for both pages from the database. It replaces every array and both
	 * cursors, which is why views and handlers must read the fields at use time rather than keep
	 * old arrays. With an empty table, moveToFirst leaves the cursor after the last row, the loop
	 * is skipped, and every array for that list ends up with length 0.
	 */
	private void loadData() {
		// Initialize the ArrayLists
		ArrayList<String> prefsfileNameFAV = new ArrayList<>();
		ArrayList<String> prefsTitlesFAV = new ArrayList<>();
		ArrayList<String> prefsCatFAV = new ArrayList<>();
		ArrayList<String> prefsfileNameTIME = new ArrayList<>();
		ArrayList<String> prefsTitlesTIME = new ArrayList<>();
		ArrayList<String> prefsCatTIME = new ArrayList<>();
		// Read the FAV entries of the db.
		mySQLiteHelper.openToWrite();
		// Each load replaces both cursors, so the last load's ones are closed first.
		if (cursorFAV != null) cursorFAV.close();
		// The sort order comes from the stored preference, defaulting to the radio_date_sett
		// string when none has been saved.
		cursorFAV = mySQLiteHelper.queryAll(mPrefs.getString(Constants.PREF_KEY_SORT, getString(R.string.radio_date_sett)));
		cursorFAV.moveToFirst();
		while (!cursorFAV.isAfterLast()) {
			// add the single resource name to the array list
			prefsfileNameFAV.add(cursorFAV.getString(cursorFAV.getColumnIndex(SQLHelper.KEY_RES)));
			prefsTitlesFAV.add(cursorFAV.getString(cursorFAV.getColumnIndex(SQLHelper.KEY_NAME)));
			prefsCatFAV.add(cursorFAV.getString(cursorFAV.getColumnIndex(SQLHelper.KEY_CATEGORY)));
			cursorFAV.moveToNext();
		}
		// convert to Arrays
		fNamesPREF = new String[prefsfileNameFAV.size()];
		// toArray fills the pre-sized array and returns it, so the assignment keeps that same
		// array.
		fNamesPREF = prefsfileNameFAV.toArray(fNamesPREF);
		elementiFAV = new String[prefsTitlesFAV.size()];
		elementiFAV = prefsTitlesFAV.toArray(elementiFAV);
		catsFAV = new String[prefsCatFAV.size()];
		catsFAV = prefsCatFAV.toArray(catsFAV);
		// flush the ArrayLists
		prefsCatFAV.clear();
		prefsfileNameFAV.clear();
		prefsTitlesFAV.clear();
		// Initialize the array of ids
		idsFAV = new int[fNamesPREF.length];
		// Get the FAV ids from the db
		for (int i = 0; i < fNamesPREF.length; i++) {
			// get resource id by name
			idsFAV[i] = getResources().getIdentifier(fNamesPREF[i], "drawable",
					getPackageName());
		}
		// Read the TIME entries of the db.
		if (cursorTIME != null) cursorTIME.close();
		// The second list takes no sort preference; its order comes entirely from queryAllTime.
		cursorTIME = mySQLiteHelper.queryAllTime();
		cursorTIME.moveToFirst();
		while (!cursorTIME.isAfterLast()) {
			// add the single resource name to the array list
			prefsfileNameTIME.add(cursorTIME.getString(cursorTIME.getColumnIndex(SQLHelper.KEY_RES)));
			prefsTitlesTIME.add(cursorTIME.getString(cursorTIME.getColumnIndex(SQLHelper.KEY_NAME)));
			prefsCatTIME.add(cursorTIME.getString(cursorTIME.getColumnIndex(SQLHelper.KEY_CATEGORY)));
			cursorTIME.moveToNext();
		}
		// convert to Arrays
		fNamesTime = new String[prefsfileNameTIME.size()];
		fNamesTime = prefsfileNameTIME.toArray(fNamesTime);
		elementiTIME = new String[prefsTitlesTIME.size()];
		elementiTIME = prefsTitlesTIME.toArray(elementiTIME);
		catsTIME = new String[prefsCatTIME.size()];
		catsTIME = prefsCatTIME.toArray(catsTIME);
		// flush the ArrayLists
		prefsCatTIME.clear();
		prefsfileNameTIME.clear();
		prefsTitlesTIME.clear();
		// Initialize the array of ids
		idsTime = new int[fNamesTime.length];
		// Get the TIME ids from the db
		for (int i = 0; i < fNamesTime.length; i++) {
			// get resource id by name
			idsTime[i] = getResources().getIdentifier(fNamesTime[i], "drawable",
					getPackageName());
		}
		// Closes the helper but not the cursors, which stay readable for the long-press handlers
		// until the next loadData replaces them.
		mySQLiteHelper.close();
	}

	/**
	 * Re-queries both lists and gives each grid a fresh adapter over the new arrays. It then shows
	 * or hides each empty-list message and resets both previews to the placeholder with the share
	 * buttons disabled. Because it touches views from both pages, both pages must already have
	 * been built. Disabling the share buttons also blocks the enlarged preview, so a selected
	 * index left over from before the reload is not used.
	 */
	private void reloadGrids() {
		loadData();
		grigliaF.setAdapter(new EmoGridAdapter(getApplicationContext(), idsFAV, elementiFAV));
		grigliaT.setAdapter(new EmoGridAdapter(getApplicationContext(), idsTime, elementiTIME));
		grigliaF.invalidateViews();
		grigliaT.invalidateViews();
		// Reset to default preview
		if (idsFAV.length == 0) {
			msgFAV.setVisibility(View.VISIBLE);
		} else {
			msgFAV.setVisibility(View.INVISIBLE);
		}
		if (idsTime.length == 0) {
			msgTIM.setVisibility(View.VISIBLE);
		} else {
			msgTIM.setVisibility(View.INVISIBLE);
		}
		// Both page layouts contain tv_prefs_prew, so each preview's own label is searched for
		// from that preview's parent view rather than from the activity.
		previewF.setImageResource(R.drawable.no_select);
		((TextView) ((View) previewF.getParent()).findViewById(R.id.tv_prefs_prew)).setText(R.string.preview_no_item);
		// The two share buttons have distinct ids, so looking them up from the activity finds the
		// right one.
		findViewById(R.id.btn_prefs_shareP).setEnabled(false);
		previewT.setImageResource(R.drawable.no_select);
		((TextView) ((View) previewT.getParent()).findViewById(R.id.tv_prefs_prew)).setText(R.string.preview_no_item);
		findViewById(R.id.btn_prefs_shareT).setEnabled(false);
	}

	@Override
	protected void onDestroy() {
		// The banner is released before the activity is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The banner is paused while the activity is not in the foreground.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Sharing starts a chooser activity, so this also runs when the user returns from sharing,
		// which is when a pending interstitial gets shown.
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// TO_SHOW is a shared static flag set by the share handlers. It is cleared only once an
		// interstitial is actually shown, so while interstitialAd is null the flag stays set.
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

	/**
	 * Supplies the pager's pages: position 0 is the favourites grid and position 1 is the second
	 * list. Only these two positions produce a page. Each built page stores its views in the
	 * activity's fields, which reloadGrids and the handlers then use.
	 */
	private class FavTimePagerAdapter extends PagerAdapter {

		/**
		 * The page titles and the page count both come from this string array.
		 */
		private final String[] TITLES = getResources().getStringArray(R.array.tabs_fav_time);
		Context mContext;

		public FavTimePagerAdapter(Favourites myActivity) {
			// The application context is kept only to get the layout inflater.
			mContext = myActivity.getApplicationContext();
		}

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
			View pageView = null;
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each case calls loadData itself, so whichever page is built second re-queries both
			// lists and replaces the arrays the first page's adapter was built from.
			switch (position) {
				case 0:
					// Inflated with no parent; the finished page is attached to the container
					// further down.
					pageView = layoutInflater.inflate(R.layout.fav, null);
					// Retrieve all data from db
					loadData();
					msgFAV = (TextView) pageView.findViewById(R.id.fav_message);
					msgFAV.setText(getString(R.string.no_favourites));
					((TextView) pageView.findViewById(R.id.tv_prefs_prew)).setTypeface(font);
					// Prepare the Share button
					pageView.findViewById(R.id.btn_prefs_shareP).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// ha vibrato
									v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
									// Set the default Url for shared image
									Uri imageUri = Uri.fromFile(new File(Environment
											.getExternalStorageDirectory()
											+ File.separator
											+ "Android"
											+ File.separator
											+ "data"
											+ File.separator
											+ getPackageName()
											+ File.separator
											+ "cache", "emoticon.jpg"));
									// Everything after this point, including the database write
									// and the share itself, happens only when storage is writable.
									if (Utils.isExternalStorageWritable()) {
										// SAVE TO FILE
										try {
											// set the real image to be saved
											imageUri = FileUtils
													.saveResToJPG(Favourites.this,
															fNamesPREF[selectedItemF]);
										} catch (NullPointerException npe) {
											// If saving throws a NullPointerException, the share
											// falls back to the fixed cache path built above.
											imageUri = Uri.fromFile(new File(Environment
													.getExternalStorageDirectory()
													+ File.separator
													+ "Android"
													+ File.separator + "data"
													+ File.separator + getPackageName()
													+ File.separator + "cache",
													"emoticon.jpg"));
										} finally {
											// ADD THE SHARED EMOTICON TO THE DB
											mySQLiteHelper.openToWrite();
											// selectedItemF is valid here because the button is
											// enabled only after a grid tap sets it.
											mySQLiteHelper
													.createEntryTime(
															fNamesPREF[selectedItemF],
															elementiFAV[selectedItemF],
															catsFAV[selectedItemF]);
											mySQLiteHelper.close();
											// prepare the intent to share image
											Intent shareImageIntent = new Intent(
													Intent.ACTION_SEND);
											shareImageIntent
													.putExtra(Intent.EXTRA_STREAM, imageUri);
											shareImageIntent.setType("image/*");
											startActivity(Intent.createChooser(
													shareImageIntent,
													getString(R.string.dialog_share)));
											// RELOAD GRIDS DATA
											grigliaF.post(new Runnable() {
												@Override
												public void run() {
													reloadGrids();
												}
											});
											// Retrieve the number of times the ShareButton has been used
											mShareCount = mPrefs.getInt(Constants.KEY_SHARE_COUNT, 0);
											// Show interstitial ads after a number of shares
											if (mShareCount < Constants.SHOW_EVERY - 1) {
												Constants.TO_SHOW = false;
												mPrefs.edit().putInt(Constants.KEY_SHARE_COUNT, mShareCount + 1).apply();
											} else {
												Constants.TO_SHOW = true;
												mPrefs.edit().putInt(Constants.KEY_SHARE_COUNT, 0).apply();
											}
											// The interstitial only starts loading here; onResume
											// shows it when the user comes back from the chooser.
											if (Constants.TO_SHOW) {
												// Create the interstitial ad
												interstitialAd = new InterstitialAd(
														Favourites.this);
												// Set the ad unit ID
												interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/"
														+ "0000000000");
												// Create ad request
												AdRequest adRequest = new AdRequest.Builder().build();
												// Begin loading your interstitial
												interstitialAd.loadAd(adRequest);
											}
										}
									}
								}
							});
					// prepare the Preview ImageSwitcher
					previewF = (ImageSwitcher) pageView
							.findViewById(R.id.iv_prefs_prew);
					// set the content
					previewF.setFactory(new ViewSwitcher.ViewFactory() {
						public View makeView() {
							ImageView myView = new ImageView(
									getApplicationContext());
							myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							myView.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT));
							return myView;
						}
					});
					// set the animations
					previewF.setInAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_in));
					// Fading in and out makes each new selection cross-fade with the previous one.
					previewF.setOutAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_out));
					// prepare the selectedItem position and disable the Share button
					selectedItemF = 0;
					pageView.findViewById(R.id.btn_prefs_shareP).setEnabled(false);
					// prepare the GridView
					grigliaF = (GridView) pageView.findViewById(R.id.gridF);
					// The enlarged-preview listener is attached even to an empty list, since items
					// can arrive later through a reload.
					if (idsFAV.length > 0) {
						// Hidden with GONE only when there are entries; an empty list keeps the
						// message as the layout defines it.
						msgFAV.setVisibility(View.GONE);
					}
					// A final copy so the anonymous listeners below can reach this page's own
					// views.
					final View inflatedView = pageView;
					previewF.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An enabled share button means an item has been tapped, so
							// idsFAV[selectedItemF] names a real picture.
							if (inflatedView.findViewById(R.id.btn_prefs_shareP).isEnabled()) {
								final Dialog dialog = new Dialog(Favourites.this);
								// The title bar is removed before setContentView, since window
								// features must be requested before content is added.
								dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
								dialog.getWindow().setBackgroundDrawableResource(
										android.R.color.transparent);
								dialog.setContentView(R.layout.big_image_lay);
								dialog.setCancelable(true);
								// Tapping the dialog's background closes the enlarged image.
								dialog.findViewById(R.id.image_bkg).setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										}
								);
								((ImageView) dialog.findViewById(R.id.big_image))
										.setImageResource(idsFAV[selectedItemF]);
								dialog.show();
							}
						}
					});
					// The grid shows idsFAV and elementiFAV at the same index for each cell.
					grigliaF.setAdapter(new EmoGridAdapter(
							getApplicationContext(), idsFAV, elementiFAV));
					grigliaF.setOnItemLongClickListener(
							new AdapterView.OnItemLongClickListener() {
								// Ask to remove the Selected Item
								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// ha vibrato
									view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
									ImageView item = new ImageView(Favourites.this);
									// The dialog shows the same drawable as the long-pressed cell.
									item.setImageDrawable(((ImageView) view.findViewById(R.id.ivTassello)).getDrawable());
									// The cursor row at the grid position is the same entry as
									// that cell, because both were filled by the same loadData
									// pass.
									cursorFAV.moveToPosition(position);
									final int item_id = cursorFAV.getInt(cursorFAV.getColumnIndex(SQLHelper.KEY_IDRIGA));
									AlertDialog.Builder delOneDialog = new AlertDialog.Builder(Favourites.this);
									delOneDialog.setTitle(getString(R.string.del_dialog_title));
									delOneDialog.setIcon(R.drawable.in_del);
									delOneDialog.setView(item);
									// Confirming deletes the row by its id, shows a removal notice
									// and then reloads both grids.
									delOneDialog.setPositiveButton(getString(android.R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													mySQLiteHelper.openToWrite();
													mySQLiteHelper.cancellaEntry(item_id);
													mySQLiteHelper.close();
													Notification.Builder notif = new Notification.Builder(
															Favourites.this.getApplicationContext())
															.setContentTitle(getString(R.string.favourites))
															.setContentText(
																	getString(R.string.msg_prefs_del))
															.setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_red))
															.setSmallIcon(
																	R.drawable.ic_notif_thumb_down)
															.setLargeIcon(FileUtils.getNotificationBitmap(getApplicationContext(), fNamesPREF[position]))
															.setCategory(Notification.CATEGORY_STATUS)
															.setPriority(Notification.PRIORITY_MAX)
															.setVibrate(Constants.NOTIF_VIBRATION_DURATION)
															.setShowWhen(false)
															.setAutoCancel(true);
														// Cancels any pending dismiss so the new notice gets
														// the full display time.
														notificationHandler.removeCallbacks(hideNotification);
														mNotificationManager.notify(Constants.NOTIFICATION_ID,
																notif.build());
														notificationHandler.postDelayed(hideNotification,
																Constants.NOTIF_DISPLAY_DURATION);
													// Posted so the grids rebuild after the dialog
													// callback has finished.
													grigliaF.post(
															new Runnable() {
																@Override
																public void run() {
																	reloadGrids();
																}
															});
												}
											});
									delOneDialog.setNegativeButton(getString(android.R.string.no),
											new DialogInterface.OnClickListener() {
												// Declining only closes the dialog.
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									delOneDialog.show();
									// Returning false reports the long press as not consumed.
									return false;
								}
							});
					grigliaF.setOnItemClickListener(
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// A tap records the position, shows that item's title and
									// picture on a white background, and enables sharing and the
									// enlarged preview.
									selectedItemF = position;
									((TextView) inflatedView.findViewById(R.id.tv_prefs_prew))
											.setText(elementiFAV[selectedItemF]);
									previewF.setBackgroundColor(Color.WHITE);
									previewF.setImageResource(idsFAV[position]);
									inflatedView.findViewById(R.id.btn_prefs_shareP).setEnabled(true);
								}
							});
					// Attaches the page to the pager's container; the same view is returned below
					// as the page's key.
					pageView.invalidate();
					container.addView(pageView, 0);
					break;
				case 1:
					// Same layout steps as the favourites page, but the buttons read the time
					// arrays and selectedItemT.
					pageView = layoutInflater.inflate(R.layout.time, null);
					// Retrieve all data from db
					loadData();
					msgTIM = (TextView) pageView.findViewById(R.id.fav_message);
					msgTIM.setText(getString(R.string.no_time));
					((TextView) pageView.findViewById(R.id.tv_prefs_prew)).setTypeface(font);
					// Prepare the AddToFavourites button
					pageView.findViewById(R.id.btn_time_add_prefT).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Notification.Builder notif;
									// Reset on every click, so one failed insert does not silence
									// later successes.
									hasWorked = true;
									try {
										mySQLiteHelper.openToWrite();
										mySQLiteHelper.creaEntry(
												fNamesTime[selectedItemT]
												,
												elementiTIME[selectedItemT],
												catsTIME[selectedItemT]);
										mySQLiteHelper.close();
									} catch (Exception e) {
										hasWorked = false;
										mySQLiteHelper.close();
										notif =
												new Notification.Builder(
														Favourites.this.getApplicationContext())
														.setContentTitle(getString(R.string.app_name))
														.setContentText(
																getString(R.string.msg_prefs_no))
														.setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_red))
														.setSmallIcon(
																R.drawable.ic_notif_error)
														.setLargeIcon(selectedItemT < fNamesTime.length ? FileUtils.getNotificationBitmap(getApplicationContext(), fNamesTime[selectedItemT]) : null)
														.setCategory(Notification.CATEGORY_STATUS)
														.setPriority(Notification.PRIORITY_MAX)
														.setVibrate(Constants.NOTIF_VIBRATION_DURATION)
														.setShowWhen(false).setAutoCancel(true);
										notificationHandler.removeCallbacks(hideNotification);
										mNotificationManager.notify(Constants.NOTIFICATION_ID,
												notif.build());
										notificationHandler.postDelayed(hideNotification,
												Constants.NOTIF_DISPLAY_DURATION);
										// finally still runs after this return, but hasWorked is
										// false, so only the error notice appears.
										return;
									} finally {
										// Reached only when the try finished without an exception,
										// that is, after a successful insert.
										if(hasWorked) {
											notif =
													new Notification.Builder(
															Favourites.this.getApplicationContext())
															.setContentTitle(
																	getString(R.string.msg_prefs_ok))
															.setContentText(
																	((TextView) Favourites.this
																			.findViewById(R.id.tv_prefs_prew))
																			.getText().toString())
															.setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_yellow))

															.setSmallIcon(
																	R.drawable.ic_notif_thumb_up)
															.setLargeIcon(
																	FileUtils.getNotificationBitmap(getApplicationContext(),
																	fNamesTime[selectedItemT]))
															.setCategory(Notification.CATEGORY_STATUS)
															.setPriority(
																	Notification.PRIORITY_MAX)
															.setVibrate(
																	Constants.NOTIF_VIBRATION_DURATION)
															.setShowWhen(false)
															.setAutoCancel(true);
											notificationHandler.removeCallbacks(hideNotification);
											mNotificationManager.notify(Constants.NOTIFICATION_ID,
													notif.build());
											notificationHandler.postDelayed(hideNotification,
													Constants.NOTIF_DISPLAY_DURATION);
											// The favourites grid gains the new entry through this
											// reload, which rebuilds both grids.
											grigliaF.post(
													new Runnable() {
														@Override
														public void run() {
															reloadGrids();
														}
													});
										}
									}
								}
							});
					// Prepare the Share button
					pageView.findViewById(R.id.btn_prefs_shareT).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// ha vibrato
									v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
									// Set the default Url for shared image
									Uri imageUri = Uri.fromFile(new File(Environment
											.getExternalStorageDirectory()
											+ File.separator
											+ "Android"
											+ File.separator
											+ "data"
											+ File.separator
											+ getPackageName()
											+ File.separator
											+ "cache", "emoticon.jpg"));
									// When storage is not writable, nothing is saved, recorded or
									// shared.
									if (Utils.isExternalStorageWritable()) {
										// SAVE TO FILE
										try {
											// set the real image to be saved
											imageUri = FileUtils
													.saveResToJPG(
															getApplicationContext(),
															fNamesTime[selectedItemT]);
										} catch (NullPointerException npe) {
											imageUri = Uri.fromFile(new File(Environment
													.getExternalStorageDirectory()
													+ File.separator
													+ "Android"
													+ File.separator + "data"
													+ File.separator + getPackageName()
													+ File.separator + "cache",
													"emoticon.jpg"));
										} finally {
											// ADD THE SHARED EMOTICON TO THE DB
											mySQLiteHelper.openToWrite();
											// The shared item is written through createEntryTime
											// even when it already comes from this list.
											mySQLiteHelper
													.createEntryTime(
															fNamesTime[selectedItemT],
															elementiTIME[selectedItemT],
															catsTIME[selectedItemT]);
											mySQLiteHelper.close();
											// prepare the intent to share image
											Intent shareImageIntent = new Intent(
													Intent.ACTION_SEND);
											shareImageIntent
													.putExtra(Intent.EXTRA_STREAM, imageUri);
											shareImageIntent.setType("image/*");
											startActivity(Intent.createChooser(
													shareImageIntent,
													getString(R.string.dialog_share)));
											// RELOAD GRIDS DATA
											grigliaT.post(new Runnable() {
												@Override
												public void run() {
													reloadGrids();
												}
											});
											// Retrieve the number of times the ShareButton has been used
											mShareCount = mPrefs.getInt(Constants.KEY_SHARE_COUNT, 0);
											// Show interstitial ads after a number of shares
											if (mShareCount < Constants.SHOW_EVERY - 1) {
												Constants.TO_SHOW = false;
												mPrefs.edit().putInt(Constants.KEY_SHARE_COUNT, mShareCount + 1).apply();
											} else {
												Constants.TO_SHOW = true;
												mPrefs.edit().putInt(Constants.KEY_SHARE_COUNT, 0).apply();
											}
											// onResume shows this interstitial after the user
											// returns from the share chooser.
											if (Constants.TO_SHOW) {
												// Create the interstitial ad
												interstitialAd = new InterstitialAd(
														getApplicationContext());
												// Set the ad unit ID
												interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/"
														+ "0000000000");
												// Create ad request
												AdRequest adRequest = new AdRequest.Builder().build();
												// Begin loading your interstitial
												interstitialAd.loadAd(adRequest);
											}
										}
									}
								}
							});
					// prepare the Preview ImageSwitcher
					previewT = (ImageSwitcher) pageView
							.findViewById(R.id.iv_prefs_prew);
					// set the content
					previewT.setFactory(new ViewSwitcher.ViewFactory() {
						public View makeView() {
							ImageView myView = new ImageView(
									getApplicationContext());
							myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							myView.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT));
							return myView;
						}
					});
					// set the animations
					previewT.setInAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_in));
					previewT.setOutAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_out));
					// prepare the selectedItem position and disable the Share button
					selectedItemT = 0;
					pageView.findViewById(R.id.btn_prefs_shareT).setEnabled(false);
					// prepare the GridView
					grigliaT = (GridView) pageView.findViewById(R.id.gridT);
					// A final copy so the listeners below reach this page's views and not the
					// other page's.
					final View inflatedViewT = pageView;
					if (idsTime.length > 0) {
						// The empty-list message is hidden only when the list has entries.
						msgTIM.setVisibility(View.GONE);
					}
					previewT.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The preview opens enlarged only once an item has been selected.
							if (inflatedViewT.findViewById(R.id.btn_prefs_shareT).isEnabled()) {
								final Dialog dialog = new Dialog(Favourites.this);
								// Window features have to be requested before the content view is
								// set.
								dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
								dialog.getWindow().setBackgroundDrawableResource(
										android.R.color.transparent);
								dialog.setContentView(R.layout.big_image_lay);
								dialog.setCancelable(true);
								dialog.findViewById(R.id.image_bkg).setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										}
								);
								((ImageView) dialog.findViewById(R.id.big_image))
										.setImageResource(idsTime[selectedItemT]);
								dialog.show();
							}
						}
					});
					// Cells pair idsTime and elementiTIME by index.
					grigliaT.setAdapter(new EmoGridAdapter(
							getApplicationContext(), idsTime, elementiTIME));
					grigliaT.setOnItemLongClickListener(
							new AdapterView.OnItemLongClickListener() {
								// Ask to remove the Selected Item
								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// ha vibrato
									view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
									ImageView item = new ImageView(Favourites.this);
									item.setImageDrawable(((ImageView) view.findViewById(R.id.ivTassello)).getDrawable());
									// The cursor row matches the cell because both come from the
									// last loadData.
									cursorTIME.moveToPosition(position);
									final int item_id = cursorTIME.getInt(cursorTIME.getColumnIndex(SQLHelper.KEY_IDRIGA));
									AlertDialog.Builder delOneDialog = new AlertDialog.Builder(Favourites.this);
									delOneDialog.setTitle(getString(R.string.del_dialog_title));
									delOneDialog.setIcon(R.drawable.icsb_time_rem);
									delOneDialog.setView(item);
									delOneDialog.setPositiveButton(getString(android.R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													mySQLiteHelper.openToWrite();
													// Deletes the row from this list by its id; the
													// favourites list is not changed.
													mySQLiteHelper.delEntryTime(item_id);
													mySQLiteHelper.close();
													Notification.Builder notif = new Notification.Builder(
															Favourites.this.getApplicationContext())
															.setContentTitle(getString(R.string.chronology))
															.setContentText(
																	getString(R.string.msg_prefs_del))
															.setColor(Utils.getRGBColor(getApplicationContext(), R.color.notif_red))
															.setSmallIcon(
																	R.drawable.ic_notif_thumb_down)
															.setLargeIcon(FileUtils.getNotificationBitmap(getApplicationContext(), fNamesTime[position]))
															.setCategory(Notification.CATEGORY_STATUS)
															.setPriority(Notification.PRIORITY_MAX)
															.setVibrate(Constants.NOTIF_VIBRATION_DURATION)
															.setShowWhen(false).setAutoCancel(true);
													// Restarts the timer that dismisses the shared
													// notification.
													notificationHandler
															.removeCallbacks(hideNotification);
													mNotificationManager.notify(Constants.NOTIFICATION_ID,
															notif.build());
													notificationHandler.postDelayed(
															hideNotification,
															Constants.NOTIF_DISPLAY_DURATION);
													// Rebuilds both grids after the dialog callback
													// returns.
													grigliaT.post(new Runnable() {
														@Override
														public void run() {
															reloadGrids();
														}
													});
												}
											}
									);
									delOneDialog.setNegativeButton(getString(android.R.string.no),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									delOneDialog.show();
									// The long press is reported as not consumed.
									return false;
								}
							});
					grigliaT.setOnItemClickListener(
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// Selects the tapped item, shows it in the preview and enables
									// its share button.
									selectedItemT = position;
									((TextView) inflatedViewT.findViewById(R.id.tv_prefs_prew))
											.setText(elementiTIME[selectedItemT]);
									previewT.setBackgroundColor(Color.WHITE);
									previewT.setImageResource(idsTime[position]);
									inflatedViewT.findViewById(R.id.btn_prefs_shareT).setEnabled(true);
								}
							});
					pageView.invalidate();
					// Adds the built page to the container so the pager can display it.
					container.addView(pageView, 0);
					break;
			}
			// The page view is also the key object that isViewFromObject compares against.
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Only detaches the view; the activity's fields still point at that page's views.
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Each page's key is its own view, so identity comparison matches a page to its key.
			return v == o;
		}
	}

}
