/*
 * Opens an app-private SQLite file and clears its UserData table. The constructor sets the file
 * path in the static accDbPath, so it must run before deleteUserData, which opens or creates that
 * file and runs the delete.
 */
package com.valvino.lib;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

public final class DBHelper {
	private static final String DB_PATH_SUFFIX = "/row/";
	private static final String ACC_DATABASE_NAME = "iuser.sqlite";

	private Context ctx;
	private SQLiteDatabase dbSrh;
    static String accDbPath;

    public DBHelper(Context context) {

		ctx = context;
		this.getPath();
		// Static, so all instances share it; it resolves to the app data directory, then row, then
		// iuser.sqlite.
		accDbPath = getDatabasePath(ctx, ACC_DATABASE_NAME);
	}

	/**
	 * The constructor discards this result, so it has no effect on which database is opened.
	 */
	private String getPath() {

		String Path;
		Path = Environment.getExternalStorageDirectory().getPath();
		Environment.getExternalStorageDirectory().getAbsolutePath();

		return Path;
	}

	private static String getDatabasePath(Context context,String dbName) {

		return context.getApplicationInfo().dataDir + DB_PATH_SUFFIX + dbName;
	}

	// 其他DB動作
	private void SetDatabase(String DBPath) {

		dbSrh = SQLiteDatabase.openOrCreateDatabase(DBPath, null);
	}

	public boolean deleteUserData() {

		// Returns false on SQLException, such as a missing UserData table or a file that cannot be
		// opened; other exceptions propagate.
		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL("DELETE FROM UserData");
			return true;

		} catch (SQLException sqle) {
			return false;
		}
	}

}
