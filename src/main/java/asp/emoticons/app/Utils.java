/*
 * Static helpers for checking storage writability (one variant asks for the runtime permission),
 * for parsing colours from string resources, for converting sp and dp to pixels, and for decoding
 * downsampled emoticon bitmaps.
 */
package asp.emoticons.app;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.widget.Toast;

public class Utils {
	
	/**
	 * On API 23 and later it returns true only if the write permission is already granted.
	 * Otherwise it requests the permission, first showing a rationale toast when the system asks
	 * for one, and returns false, so the caller must try again after the user answers. Below API
	 * 23 it checks only that storage is mounted.
	 */
	public static boolean isExternalStorageWritable(Activity mActivity) {
		boolean mExternalStorageWriteable = false;
		if (Build.VERSION.SDK_INT >= 23 ) {
			if (ActivityCompat.checkSelfPermission(mActivity.getApplicationContext(), permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission.WRITE_EXTERNAL_STORAGE)) {
			    	Toast.makeText(mActivity.getApplicationContext(), R.string.rationale_message, Toast.LENGTH_LONG).show();
			    	ActivityCompat.requestPermissions(mActivity, new String[] { permission.WRITE_EXTERNAL_STORAGE }, 1);

			    } else {
			        ActivityCompat.requestPermissions(mActivity, new String[] { permission.WRITE_EXTERNAL_STORAGE }, 1);
			    } 
			} else {
				mExternalStorageWriteable = true;
			}
		} else {

			String state = Environment.getExternalStorageState();
			mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
		}	  
	  
	  return mExternalStorageWriteable;
	}

	/**
	 * Checks only the mounted state, with no runtime permission check.
	 */
	public static boolean isExternalStorageWritable() {
		 
		  boolean mExternalStorageWriteable = false;
		 
			String state = Environment.getExternalStorageState();
			mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
	    
		 
		  return mExternalStorageWriteable;
		}

	public static int getRGBColor(final Context context, final int colorID) {
		// The colour is stored as a string resource, e.g. "#FF0000" parses to 0xFFFF0000; an
		// unparseable string throws IllegalArgumentException.
		return (Color.parseColor(context.getString(colorID)));
	}
	
	public static int getSp(final Resources res, final int sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
	}
	
	/**
	 * The cast truncates, e.g. 48dp at density 1.5 gives 72px.
	 */
	public static int dpToPx(final Resources res, final int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * Decodes in two passes. The first reads only the bounds; the sample size is then chosen so
	 * the larger ratio of source to target fits. E.g. a 512px source with a 96px target gives
	 * round(5.33) = 5, which the decoder lowers to the power of two 4. A value of 1 or less
	 * decodes at full size.
	 */
	public static Bitmap getEmoBitmap(final Context mContext, final int imageId, final int destinationSize) {
		final int size = dpToPx(mContext.getResources(), destinationSize);
	          BitmapFactory.Options mOptions = new BitmapFactory.Options();
	          mOptions.inDither = true;
	          mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	          mOptions.inJustDecodeBounds = true;
	          BitmapFactory.decodeResource(mContext.getResources(), imageId, mOptions);
	          final int srcHeight = mOptions.outHeight;
	          final int srcWidth = mOptions.outWidth;
	          final int inSampleSize = Math.max(Math.round((float) srcWidth / (float) size), Math.round((float) srcHeight / (float) size));
	          mOptions.inSampleSize = inSampleSize;
	          mOptions.inJustDecodeBounds = false;
	          return BitmapFactory.decodeResource(mContext.getResources(), imageId, mOptions);
	        }
	
}
