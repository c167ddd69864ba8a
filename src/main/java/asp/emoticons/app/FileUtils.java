package asp.emoticons.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns an emoticon's drawable name into the JPEG that is shared or handed to another app, and
 * into the large icon of a notification.
 */
public class FileUtils {

	/**
	 * Writes the named drawable as a JPEG, at the stored share quality, to emoticon.jpg in
	 * Android/data/<package>/cache under the external storage folder, and returns its Uri. Every
	 * failure comes out as a NullPointerException, which the callers catch.
	 */
	public static Uri saveResToJPG(Context context, String name) {
		File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android"
				+ File.separator + "data" + File.separator + context.getPackageName() + File.separator + "cache");
		folder.mkdirs();
		File file = new File(folder, "emoticon.jpg");
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
		int quality = context.getSharedPreferences(Constants.KEY_APP_PREFS, Context.MODE_PRIVATE)
				.getInt(Constants.PREF_KEY_QUALITY, 80);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new NullPointerException(e.toString());
		}
		return Uri.fromFile(file);
	}

	public static Bitmap getNotificationBitmap(Context context, String name) {
		return Utils.getEmoBitmap(context,
				context.getResources().getIdentifier(name, "drawable", context.getPackageName()), 64);
	}
}
