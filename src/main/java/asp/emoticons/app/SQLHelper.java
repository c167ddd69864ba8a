/*
 * Wraps one SQLite database holding two tables of the same shape. In the favourites table a
 * repeated resource name is ignored; in the history table a repeated name replaces the old row,
 * which gives it a new, higher id. Callers must call openToRead or openToWrite before any insert,
 * delete or query, and close afterwards. The database handle and context are static, so the most
 * recent open and the most recent constructor apply to every instance. DbHelper creates both
 * tables on a fresh install and migrates older schemas.
 */
package asp.emoticons.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper {

	private static final String DATABASE_NAME = "emoDB";
	private static final String DATABASE_TABLE = "emoTable";
	private static final String TABLE_TIME = "timeTable";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade with the old and new numbers.
	 */
	private static final int DATABASE_VERSION = 3;

	// Campi della tabella
	public static final String KEY_IDRIGA = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_RES = "resId";
	public static final String KEY_CATEGORY = "category";
	
	/**
	 * Used by getCategory during an upgrade, which runs inside a static nested class.
	 */
	private static Context mContext;
	
	private DbHelper mHelper;
	private static SQLiteDatabase prefsDatabase;

	public SQLHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns the first category in R.array.cat whose array contains the name, or "void_category"
	 * when none does. It loads each category array in turn, so the cost grows with the total
	 * number of emoticons.
	 */
	private static String getCategory(String res) {
		
		final String[] categ = mContext.getResources().getStringArray(R.array.cat); // legge array contenuto categorie
		for (String s : categ) {
			String[] elementi = mContext.getResources().getStringArray(mContext.getResources().getIdentifier(s, "array", mContext.getPackageName()));
			for (String elemento : elementi) {
				if (elemento.equals(res)) return s;
			}
		}
		return "void_category";
	}

	public SQLHelper openToRead() throws SQLException {
		// Each open builds a new DbHelper; close releases the one made by the latest open.
		mHelper = new DbHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		prefsDatabase = mHelper.getReadableDatabase();
		return this;
	}

	public SQLHelper openToWrite() throws SQLException {
		mHelper = new DbHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		prefsDatabase = mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * Returns the row id from insert, or -1 when Android's insert reports an error.
	 */
	public long creaEntry(String res, String title, String category) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_RES, res);
		cv.put(KEY_NAME, title);
		cv.put(KEY_CATEGORY, category);
		return prefsDatabase.insert(DATABASE_TABLE, null, cv);
	}
	
	public void cancellaEntry(int id) {
		// The int id is concatenated into the WHERE clause, so only a number can reach the SQL.
		prefsDatabase.delete(DATABASE_TABLE, KEY_IDRIGA + "=" + id, null);
	}
	
	/**
	 * A null WHERE clause deletes every row; the result is the number of rows removed.
	 */
	public int cancellaTutto() {
		return prefsDatabase.delete(DATABASE_TABLE, null, null);
	}
	
	public Cursor queryAll(String ordKEY) {
		String[] columns = new String[] { 
				KEY_IDRIGA, 
				KEY_RES,
				KEY_NAME,
				KEY_CATEGORY};
		// ordKEY must be a column name; the result is sorted ascending on it.
		return prefsDatabase.query(DATABASE_TABLE, columns, null, null, null, null, ordKEY + " ASC ");
		
	}
	
	public static Cursor query(String table, String[] columns, Object selection, Object selectionArgs, Object groupBy, Object having,
			Object orderBy) {
		return null;
	}
    
    public long createEntryTime(String res, String title, String category) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_RES, res);
		cv.put(KEY_NAME, title);
		cv.put(KEY_CATEGORY, category);
		return prefsDatabase.insert(TABLE_TIME, null, cv);
	}
	
	public void delEntryTime(int id) {
		prefsDatabase.delete(TABLE_TIME, KEY_IDRIGA + "=" + id, null);
	}
	
	public int delAllTime() {
		return prefsDatabase.delete(TABLE_TIME, null, null);
	}
	
	public Cursor queryAllTime() {
        // Keeps only the 100 highest ids before reading, e.g. with 105 rows the 5 oldest are
        // deleted.
        prefsDatabase.delete(TABLE_TIME, KEY_IDRIGA+" NOT IN (SELECT " + KEY_IDRIGA +" from "+ TABLE_TIME + " ORDER BY " + KEY_IDRIGA +" DESC LIMIT 100)", null);
		String[] columns = new String[] { 
				KEY_IDRIGA, 
				KEY_RES,
				KEY_NAME,
				KEY_CATEGORY};
		// Highest id first, so the most recently shared emoticon comes first.
		return prefsDatabase.query(TABLE_TIME, columns, null, null, null, null, KEY_IDRIGA +" DESC ");
		
	}
	
	private static class DbHelper extends SQLiteOpenHelper
	{

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only on a fresh install and creates both tables directly at the current schema.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ DATABASE_TABLE + " ("
					+ KEY_IDRIGA  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_RES + " TEXT NOT NULL UNIQUE ON CONFLICT IGNORE, "
					+ KEY_NAME + " TEXT NOT NULL, "
					+ KEY_CATEGORY + " TEXT NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ TABLE_TIME + " ("
						+ KEY_IDRIGA  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ KEY_RES + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
						+ KEY_NAME + " TEXT NOT NULL, "
						+ KEY_CATEGORY + " TEXT NOT NULL);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The whole migration is one transaction; if any step throws, the transaction is never
			// marked successful and endTransaction rolls it back.
			try {
			db.beginTransaction();
			// Version 1 had no category column: add it with default 'imported', then set each row
			// to the category that getCategory finds.
			if (oldVersion < 2) {
			final String CREATE_CATEGORY = "ALTER TABLE " + DATABASE_TABLE 
										+ " ADD COLUMN " 
										+ KEY_CATEGORY + " TEXT NOT NULL DEFAULT 'imported'";
			
			db.execSQL(CREATE_CATEGORY);// Crea nuovo campo CATEGORIA
			
			String[] columns = new String[] { KEY_IDRIGA, KEY_RES, KEY_NAME };
	        Cursor cursor = db.query(DATABASE_TABLE, columns, null, null, null, null, null);
	        // On an empty table the cursor starts after the last row, so the loop is skipped.
	        cursor.moveToFirst();
	        String current_cat;
	        while (!cursor.isAfterLast()) {
	        	String res_emo = cursor.getString(cursor.getColumnIndex(KEY_RES));
	        	current_cat = getCategory(res_emo);
	        	ContentValues args = new ContentValues();
	        	args.put(KEY_CATEGORY, current_cat);
	        	String strFilter = KEY_IDRIGA + "=" + cursor.getInt(cursor.getColumnIndex(KEY_IDRIGA));
	        	db.update(DATABASE_TABLE, args, strFilter, null);
	        	cursor.moveToNext();
	        }

			cursor.close();
			}
			
			// With DATABASE_VERSION 3 this always runs and creates the history table if it is
			// missing.
			if (newVersion > 2) {
			db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ TABLE_TIME + " ("
						+ KEY_IDRIGA  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ KEY_RES + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
						+ KEY_NAME + " TEXT NOT NULL, "
						+ KEY_CATEGORY + " TEXT NOT NULL);");
			}
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}	
	}
}
