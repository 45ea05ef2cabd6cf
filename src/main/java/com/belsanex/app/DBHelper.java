/*
 * Manages two SQLite files that live in a "/row/" folder under the app's data directory and are
 * first copied there from the app's assets. The account database holds user registration, profile,
 * SMS history and notifications; the app database holds items, offers, lookup lists, system
 * parameters, transactions and a version row. Every query or write first calls SetDatabase, which
 * closes the instance's current connection and opens the file it needs, so a Cursor from one call
 * should be read before the next call closes its connection. Results go back as return values, and
 * some also go into public static Cursor fields shared by all instances. Refresh methods delete a
 * table's rows and re-insert rows from String[][] arrays, and SQL errors become false, null or
 * default values instead of exceptions.
 */
package com.belsanex.app;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ArrayAdapter;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class DBHelper {

	/**
	 * Context used to read string resources that hold SQL text and table names, and passed to the
	 * alert dialog in GetServiceAvailability.
	 */
	private Context ctx;
	/**
	 * Set to true each time a DBHelper is constructed; being static, it is shared by every
	 * instance and readable by other classes.
	 */
	public static boolean isBusy;// flag Boolean


	// **************************************************************************************
	// initialize application variable **************************************
	private static final String DB_PATH_SUFFIX = "/row/";
	/**
	 * Same file name is used for the asset and for the copy under the "/row/" folder.
	 */
	private static final String ACC_DATABASE_NAME = "iuser.sqlite";
	private static final String APP_DATABASE_NAME = "idata.sqlite";
	/**
	 * Full paths are built in the constructor; being static, the most recently constructed
	 * instance sets them for all instances.
	 */
	static String accDbPath;
	static String appDbPath;

	/**
	 * The single open connection of this instance, replaced by each SetDatabase call.
	 */
	private SQLiteDatabase dbSrh;

	// ***********************************
	// db cursor
	public static Cursor DataSet;
	/**
	 * Each static cursor keeps the last result of its query method: DataOffers from
	 * getLocalOffers, CustOffers from GetCustOffers, rsAcType from getAccountTypeById, rsHistory
	 * from GetSmsHistory, rsInHistory from GetInSmsHistory. A later call replaces the value.
	 */
	public static Cursor DataOffers;
	public static Cursor CustOffers;
	public static Cursor rsAcType;
	public static Cursor rsHistory;
	public static Cursor rsInHistory;

	// ****** Adapter
	public static ArrayAdapter<String[]> listAdapter;

	/**
	 * Chiled adds the condition ItemNo<>ItemId in GetData; All adds nothing.
	 */
	public enum SelectType {
		All, Chiled
	}

	/**
	 * Expected schema version, compared by isLast and written by UpdateDBVersion; no method in
	 * this class changes it from "0".
	 */
	private String dbVersionNo = "0";

	/**
	 * Only records the context, sets the busy flag and builds both paths; no database is opened
	 * until the first query method runs.
	 */
	public DBHelper(Context Ctx) {
		// setup globle object
		ctx = Ctx;
		isBusy = true;

		this.getPath();
		rsInHistory = null;
		accDbPath = DBHelper.getDatabasePath(ctx, ACC_DATABASE_NAME);
		appDbPath = DBHelper.getDatabasePath(ctx, APP_DATABASE_NAME);
	}


	/**
	 * Returns the external storage root path.
	 */
	private String getPath() {

		String InSD = Environment.getExternalStorageDirectory().getPath();
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();

		return InSD;
	}

	/**
	 * Joins the data directory, "/row/" and the file name, e.g. "<dataDir>/row/iuser.sqlite".
	 */
	private static String getDatabasePath(final Context context,
			final String databaseName) {
		return context.getApplicationInfo().dataDir + DB_PATH_SUFFIX
				+ databaseName;
	}


	/**
	 * The UPDATE has no WHERE clause, so every row of ver gets dbVersionNo; returns false only on
	 * SQLException.
	 */
	public boolean UpdateDBVersion() {
		String strSql = "UPDATE ver set verNo='" + dbVersionNo + "'";

		try {
			SetDatabase(appDbPath);
			dbSrh.execSQL(strSql);
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when the first row of ver has a verNo equal to dbVersionNo read as an int.
	 * For example, a stored 0 against "0" gives true, while an empty table, a stored 3 or an SQL
	 * error gives false.
	 */
	public boolean isLast() {

		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery("SELECT verNo FROM ver", null);
			if (cr == null)
				return false;

			if (cr.getCount() <= 0)
				return false;

			if (!cr.moveToNext())
				return false;

			/* check Db version */
			if (cr.getInt(cr.getColumnIndex("verNo")) == Integer
					.parseInt(dbVersionNo)){
                            return true;
                      }

		} catch (SQLException ex) {
			return false;
		}

		return false;
	}

	/**
	 * Copies idata.sqlite from assets unless the file already exists and isLast reports the
	 * expected version, so an outdated copy is replaced wholesale. Needs a constructed instance,
	 * since isLast relies on appDbPath.
	 */
	public void CopyAppDataBaseFromAsset(final Context context)
			throws IOException {
		final InputStream inputStream = context.getAssets().open(
				APP_DATABASE_NAME);

		// Path of the target database
		final String outFileName = DBHelper.getDatabasePath(context,
				APP_DATABASE_NAME);

		// skip the copy if the database is already there and up to date
		File f = new File(context.getApplicationInfo().dataDir + DB_PATH_SUFFIX
				+ APP_DATABASE_NAME);
		// The existence check must come first: isLast opens through openOrCreateDatabase, which
		// would create an empty file at the path if none were there.
		if (f.exists()) {
			if (isLast()) {
				return;
			}
		}

		// Creates the "/row/" folder; mkdir only makes the last level, and the data directory
		// itself already exists.
		f = new File(context.getApplicationInfo().dataDir + DB_PATH_SUFFIX);
		if (!f.exists()) {
			f.mkdir();
		}

		// FileOutputStream truncates any existing file, so the copy fully replaces the old
		// database.
		final OutputStream outputStream = new FileOutputStream(outFileName);

		// transfer byte to inputfile to outputfile
		final byte[] buffer = new byte[1024];

		int length;
		// read returns -1 at end of stream; until then up to 1024 bytes per pass are written.
		while ((length = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, length);
		}

		// Close the streams
		outputStream.flush();
		outputStream.close();
		inputStream.close();
	}

	/**
	 * Static so it can run before any DBHelper exists; it builds its path from the given context.
	 * It copies only when iuser.sqlite is absent, so this method never overwrites stored user
	 * data.
	 */
	public static void CopyAccDataBaseFromAsset(final Context context)
			throws IOException {

		final InputStream inputStream = context.getAssets().open(
				ACC_DATABASE_NAME);

		// Path of the target database
		final String outFileName = DBHelper.getDatabasePath(context,
				ACC_DATABASE_NAME);

		// skip the copy if the database is already there
		File f = new File(context.getApplicationInfo().dataDir + DB_PATH_SUFFIX
				+ ACC_DATABASE_NAME);

		if (f.exists())
			return;

		f = new File(context.getApplicationInfo().dataDir + DB_PATH_SUFFIX);
		if (!f.exists()) {
			f.mkdir();
		}

		final OutputStream outputStream = new FileOutputStream(outFileName);

		// transfer byte to inputfile to outputfile
		final byte[] buffer = new byte[1024];

		int length;
		while ((length = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, length);
		}

		// Close the streams
		outputStream.flush();
		outputStream.close();
		inputStream.close();
	}

	/**
	 * Each method calls this even when the same file is already open, so every call reopens its
	 * database and closes any connection behind previously returned cursors.
	 */
	private void SetDatabase(String dbPath) {
		if (dbSrh != null)
			dbSrh.close();
		dbSrh = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
	}

	/**
	 * Turns text into a number for binding, so SQLite stores INTEGER or REAL rather than TEXT. "
	 * 42 " gives Long 42, "3.5" gives Double 3.5, "abc" is returned unchanged, and null stays
	 * null.
	 */
	private static Object numericArg(String value) {
		if (value == null)
			return null;
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException ex) {
		}
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException ex) {
		}
		return value;
	}

	/**
	 * With an empty strTitle, rows are filtered by ItemId=strRow; otherwise strTitle is used as
	 * the raw WHERE condition. For strRow "5" with Chiled, the SQL ends "where ItemId=5 and
	 * ItemNo<>ItemId and isDeleted=0 order by ItemIndex". The cursor goes to DataSet, which is
	 * null on error.
	 */
	public void GetData(String strRow, String strTitle, SelectType option) {
		String strSql = "";

		if (strTitle.equals("")) {
			strSql = "Select * from "
					+ ctx.getResources().getString(R.string.db_table)
					+ " where ItemId=" + strRow
					+ (option == SelectType.Chiled ? " and ItemNo<>ItemId" : "")
					+ " and isDeleted=0 order by ItemIndex";
		} else {
			strSql = "select * from  "
					+ ctx.getResources().getString(R.string.db_table)
					+ " where " + strTitle
					+ (option == SelectType.Chiled ? " and ItemNo<>ItemId" : "")
					+ " and isDeleted=0 order by ItemIndex";
		}

		try {
			SetDatabase(appDbPath);
			DataSet = dbSrh.rawQuery(strSql, null);

		} catch (SQLException ex) {
			DataSet = null;
		}
	}

	public String[] GetItemId(String strTitle) {

		// Default returned when no row matches or the query fails.
		String[] strItemId = { "0", "0", "" };

		// strTitle is placed into the SQL text as the ItemNo value, and only the first matching
		// row is read.
		String strSql = "Select ItemId,ItemNo,ItemTitle from "
				+ ctx.getResources().getString(R.string.db_table)
				+ " where ItemNo=" + strTitle;
		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, null);

			if (cr.moveToNext()) {
				strItemId[0] = String.valueOf(cr.getInt(0));
				strItemId[1] = String.valueOf(cr.getInt(1));
				strItemId[2] = String.valueOf(cr.getString(2));
			}

		} catch (SQLException ex) {
		}

		return strItemId;

	}

	/**
	 * True when at least one UserData row has isVerified exactly 'true'; unlike GetUserData, this
	 * comparison is case-sensitive.
	 */
	public boolean isRegisted() {
		String strSql = "SELECT * FROM UserData WHERE isVerified='true'";

		// The starting value is always overwritten by getCount or bypassed by the catch.
		int nRow = 1;
		try {
			SetDatabase(accDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, null);
			nRow = cr.getCount();
		} catch (SQLException ex) {
			ex.getMessage();
			return false;
		}

		return nRow > 0 ? true : false;
	}

	/**
	 * Looks up a user by UserId, ignoring case, or, when the id is empty, takes the first verified
	 * user. Returns null when no row matches.
	 */
	public String[] GetUserData(String strUserId) {
		String[] strData = null;

		String strSql = "Select * from UserData "
				+ (!strUserId.equals("") ? "Where lower(UserId)=?"
						: "Where lower(isVerified)='true'");
		// Arguments are null in the verified branch because that SQL has no placeholder.
		String[] strArgs = !strUserId.equals("") ? new String[] { strUserId
				.toLowerCase() } : null;
		try {
			SetDatabase(accDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, strArgs);
			if (cr.moveToNext()) {
				strData = new String[cr.getColumnCount()];

				for (int nReadIndex = 0; nReadIndex < cr.getColumnCount(); nReadIndex++) {
					// Columns 1 to 3 in the table's column order go through Crypto.DecryptKey; if
					// that throws, the raw stored text is kept instead.
					if (nReadIndex > 0 && nReadIndex < 4) {
						try {
							strData[nReadIndex] = Crypto.DecryptKey(cr
									.getString(nReadIndex));
						} catch (Exception error) {
							strData[nReadIndex] = cr.getString(nReadIndex);
						}
					} else {
						strData[nReadIndex] = cr.getString(nReadIndex);
					}
				}
			} // if
		} // try
		catch (SQLException ex) {
		}
		return strData;
	}

	/**
	 * Matches the user by lower-cased id and stores the password and PIN exactly as passed in.
	 */
	public boolean UpdateUserData(String strId, String strPass, String strPinCode) {
		String strSql = "UPDATE UserData set UserPwd=?,PinCode=? WHERE lower(UserId)=?";

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL(strSql, new Object[] { strPass, strPinCode,
					strId.toLowerCase() });
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}

	/**
	 * This two-argument overload changes only UserMail.
	 */
	public boolean UpdateUserData(String strNum, String strMail) {
		String strSql = "UPDATE UserData set UserMail=? WHERE lower(UserId)=?";

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL(strSql, new Object[] { strMail, strNum.toLowerCase() });
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}

	/**
	 * The existing row for strNum is deleted first, so saving again replaces the user instead of
	 * adding a duplicate. The two statements run separately, so if the INSERT fails the row is
	 * already gone and false is returned.
	 */
	public boolean SaveUserData(String strNum, String strPass,
			String strPinCode, String secureKey, String RegDate, String nFlag,
			String strPhone, String strMail) {
		String strSql = "INSERT INTO UserData(UserId,UserPwd,PinCode,EncodeKey,RegDate,isVerified,UserPhone,UserMail) VALUES(?,?,?,?,?,?,?,?)";

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL("DELETE FROM UserData WHERE UserId=?", new Object[] { strNum });
			dbSrh.execSQL(strSql, new Object[] { strNum, strPass, strPinCode,
					secureKey, RegDate, nFlag, strPhone, strMail });
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}

	/**
	 * Marks the user verified, which makes isRegisted true, and stores the new key.
	 */
	public boolean setActiveUser(String strNum, String enCodeKey) {
		String strSql = "UPDATE UserData set isVerified='true',EncodeKey=? WHERE lower(UserId)=?";

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL(strSql, new Object[] { enCodeKey, strNum.toLowerCase() });
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}

       

	/**
	 * Removes every user row, after which isRegisted returns false.
	 */
	public boolean deleteUserData() {

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL("DELETE FROM UserData");

		} catch (SQLException ex) {
			return false;
		}

		return true;
	}

	/**
	 * strCondition must carry its own WHERE keyword. For example,
	 * ("UserData","UserMail","x","WHERE UserId='1'") runs UPDATE UserData set UserMail='x' WHERE
	 * UserId='1'. This always targets the account database.
	 */
	public boolean UpdateAnyByTableName(String strTableName, String strField,
			String strValue, String strCondition) {
		String strSql = "UPDATE " + strTableName + " set " + strField + "='"
				+ strValue + "' " + strCondition;

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL(strSql);
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}

	/**
	 * An empty AccId runs the SQL stored in the ycb_acount_sql resource with no arguments;
	 * otherwise it filters iAccType by AccId. The result is also kept in rsAcType.
	 */
	public Cursor getAccountTypeById(String AccId) {
		String strSql = AccId.equals("") ? ctx.getResources().getString(
				R.string.ycb_acount_sql) : "select * from iAccType WHERE AccId=?";
		String[] strArgs = AccId.equals("") ? null : new String[] { AccId };

		try {
			SetDatabase(appDbPath);
			rsAcType = dbSrh.rawQuery(strSql, strArgs);
		} catch (SQLException ex) {
			rsAcType = null;
		}

		return rsAcType;
	}

	/**
	 * AlterProfile runs first so the TelegramNo column exists before the INSERT names it. All rows
	 * are deleted before inserting, so COUNT(*)+1 evaluates to 1 and the table keeps a single
	 * profile.
	 */
	public boolean SaveProfileData(String strName, String strMobile,
			String strTel, String strFax, String strJob, String strMail, String strTelegramNo) {
		////////Update Attributes /////////
		AlterProfile();
		////////
		
		String strSql = "INSERT INTO MyProfile(ProfileId,ProfileName,ProfileMobile,ProfileTel,ProfileFax,ProfileJob,ProfileMail,TelegramNo) VALUES((SELECT COUNT(*)+1 FROM MyProfile),?,?,?,?,?,?,?)";

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL("DELETE FROM MyProfile");
			dbSrh.execSQL(strSql, new Object[] { strName, strMobile, strTel,
					strFax, strJob, strMail, strTelegramNo });
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}
	

	/**
	 * After the first success the columns already exist, so SQLite rejects the repeated ALTER with
	 * an SQLException and the method returns false; SaveProfileData ignores the result.
	 */
	private boolean AlterProfile() {
	
		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL("ALTER TABLE MyProfile ADD COLUMN TelegramNo TEXT;");
			dbSrh.execSQL("ALTER TABLE MyProfile ADD COLUMN WhatsAppNo TEXT;");
			
		} catch (SQLException ex) {
			return false;
		}

		return true;
	}
	

	/**
	 * Returns every column of the first profile row as text, in table column order, or null when
	 * the table is empty or the query fails.
	 */
	public String[] GetProfileData() {

		String[] strProfileData = null;
		try {
			SetDatabase(accDbPath);
			Cursor cr = dbSrh.rawQuery("Select * from MyProfile", null);
			if (cr.moveToNext()) {
				strProfileData = new String[cr.getColumnCount()];

				for (int i = 0; i < cr.getColumnCount(); i++) {
					strProfileData[i] = cr.getString(i);
				}
			}
		} catch (SQLException ex) {
		}
		return strProfileData;
	}

	/**
	 * SmsId is the current maximum plus one, e.g. 7 gives 8. smsType goes into the SQL text
	 * directly, so it must be a valid SQL literal such as a number; the date comes from
	 * getStringDate.
	 */
	public boolean addToSmsHistory(String strSMS, String smsLogId,
			String smsType, String smsFlag) {
		String strSql = "INSERT INTO SmsHistory(SmsId,smsLogId,SmsText,SmsDate,SmsType,isSuccess) VALUES((SELECT MAX(SmsId)+1 FROM SmsHistory),?,?,?,"
				+ smsType + ",?)";
		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL(strSql, new Object[] { smsLogId, strSMS,
					getStringDate(), smsFlag });
			return true;

		} catch (SQLException ex) {
			return false;
		}
	}

	/**
	 * Rows for one log id, also kept in rsHistory.
	 */
	public Cursor GetSmsHistory(String smsLogId) {
		String strSql = "Select * from SmsHistory WHERE smsLogId=?";
		try {
			SetDatabase(accDbPath);
			rsHistory = dbSrh.rawQuery(strSql, new String[] { smsLogId });
			return rsHistory;
		} catch (SQLException ex) {
			return null;
		}
	}

	/**
	 * Returns incoming history under the fixed log id 'YCB', newest first by SmsId.
	 */
	public Cursor GetInSmsHistory() {
		String strSql = "Select * from SmsHistory WHERE smsLogId='YCB' ORDER BY SmsId DESC";
		try {
			SetDatabase(accDbPath);
			rsInHistory = dbSrh.rawQuery(strSql, null);
			return rsInHistory;
		} catch (SQLException ex) {
			rsInHistory = null;
		}
		return null;
	}

	/**
	 * Produces 14 digits in year, month, day, hour, minute, second order, so stored dates sort
	 * chronologically as text.
	 */
	public String getStringDate() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

		return df.format(c.getTime());
	}

	/**
	 * Runs caller-supplied SQL on the app database; the result, or null on error, is kept in
	 * DataOffers.
	 */
	public Cursor getLocalOffers(String strSql) {
		try {
			SetDatabase(appDbPath);
			DataOffers = dbSrh.rawQuery(strSql, null);
		} catch (SQLException ex) {
			DataOffers = null;
		}
		return DataOffers;
	}

	/**
	 * Binds the first column of each offer row through one placeholder per row; 3 rows give
	 * "IN(?,?,?)" appended to the sql_cust_offer resource query. Null input returns null without
	 * querying.
	 */
	public Cursor GetCustOffers(String[][] strOffers) {
		if (strOffers != null) {
			String strIds = "";
			int i = 0, len = strOffers.length;
			String[] strArgs = new String[len];
			for (i = 0; i < len; i++) {
				strIds += "?,";
				strArgs[i] = strOffers[i][0];
			}

			// Drops the trailing comma left by the loop.
			strIds = strIds.endsWith(",") ? strIds.substring(0,
					strIds.length() - 1) : strIds;
			String strSql = ctx.getResources().getString(R.string.sql_cust_offer)+ " WHERE OfferId IN(" + strIds + ")";
			try {
				SetDatabase(appDbPath);
				CustOffers = dbSrh.rawQuery(strSql, strArgs);
			} catch (SQLException ex) {
				CustOffers = null;
			}
			return CustOffers;
		}

		return null;
	}

	/**
	 * Builds a condition fragment without touching the database. mainOffers {{"12"},{"15"}} gives
	 * "AND (MainOfferId='0' OR MainOfferId='12' OR MainOfferId='15')"; null gives "" and an empty
	 * array gives "AND (MainOfferId='0')".
	 */
	public String GetMainOfferId(String[][] mainOffers) {
		String strNewCondition = "MainOfferId='0' OR ";
		String strSQL = "";
		if (mainOffers != null) {
			int i = 0, len = mainOffers.length;
			for (i = 0; i < len; i++)
				strNewCondition += "MainOfferId='" + mainOffers[i][0]
						+ "' OR ";
			if (!strNewCondition.equals("")) {
				// Cuts the trailing " OR ", which is 4 characters.
				strNewCondition = strNewCondition.substring(0,
						strNewCondition.length() - 4);
				strNewCondition = "AND (" + strNewCondition + ")";
				strSQL = strNewCondition;
			}

		}
		return strSQL;
	}

	/**
	 * Returns "" when the offer is missing or the query fails.
	 */
	public String GetUIMType(String strOfferId) {

		String strUIMType = "";
		String strSQL = "Select UIMType from iOffer WHERE OfferId=?";

		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSQL, new String[] { strOfferId });
			if (cr.moveToNext()) {
				strUIMType = cr
						.getString(cr.getColumnIndex("UIMType"));
			}

		} catch (SQLException ex) {
			strUIMType = "";
		}

		return strUIMType;
	}

	/**
	 * Exact, case-sensitive linear search.
	 */
	private boolean isInBasedOffer(String indexOfferId, String[] baseOffers) {
		for (String offer : baseOffers) {
			if (offer.equals(indexOfferId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "0" for null or empty input or when the first main offer id is "0". Otherwise it
	 * looks up the BundleType of the first main offer also listed in baseOffers; if none is
	 * listed, the lookup uses an empty id.
	 */
	public String GetBundelType(String[][] mainOffers, String[] baseOffers) {
		String bundleType = "0";
		if (mainOffers == null) {
			return bundleType;
		}
		if (mainOffers.length <= 0) {
			return bundleType;
		}
		if (mainOffers[0][0].equals("0")) {
			return bundleType;
		}
		String offerId = "";
		for (String[] offer : mainOffers) {
			if (isInBasedOffer(offer[0], baseOffers)) {
				offerId = offer[0];
				break;
			}
		}
		String strSql = "SELECT BundleType FROM iOffer WHERE OfferId =?";

		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, new String[] { offerId });
			if (cr != null && cr.getCount() > 0) {
				if (cr.moveToNext()) {
					bundleType = cr.getString(cr.getColumnIndex("BundleType"));
				}
			}
		} catch (SQLException ex) {
		}
		return bundleType;
	}

	/**
	 * Builds the same IN list as GetCustOffers and maps each row to an OfferItem of name, id, cost
	 * and price. Null input yields one placeholder item ("", "0", "0", "0"); a failed query leaves
	 * cr null and returns an empty list.
	 */
	public ArrayList GetCustOfferNames(String[] strOfferNumbers) {
		Cursor cr = null;
		ArrayList list = new ArrayList();
		if (strOfferNumbers != null) {
			String strIds = "";
			int i = 0, len = strOfferNumbers.length;
			String[] strArgs = new String[len];
			for (i = 0; i < len; i++) {
				strIds += "?,";
				strArgs[i] = strOfferNumbers[i];
			}

			strIds = strIds.endsWith(",") ? strIds.substring(0,
					strIds.length() - 1) : strIds;
			String strSQL = ctx.getResources().getString(R.string.sql_cust_offer)+ " WHERE OfferId IN(" + strIds + ")";

			try {
				SetDatabase(appDbPath);
				cr = dbSrh.rawQuery(strSQL, strArgs);
			} catch (SQLException ex) {
			}

			if (cr != null) {
				while (cr.moveToNext()) {
					list.add(new OfferItem(cr.getString(cr
							.getColumnIndex("OfferName")), cr.getString(cr
							.getColumnIndex("OfferId")), cr.getString(cr
							.getColumnIndex("OfferCost")), cr.getString(cr
							.getColumnIndex("OfferPrice"))));
				}
			}

		} else {
			list.add(new OfferItem("", "0", "0", "0"));
		}
		return list;
	}

	/**
	 * Substitutes strItemType for "****" in the sql_get_aria resource and returns
	 * "ItemNo<TAB>ItemName" strings. Returns null when there are no rows or on error.
	 */
	public String[] GetAria(String strItemType) {
		String strSql = ctx.getResources().getString(R.string.sql_get_aria)
				.replace("****", strItemType);

		try {
			String[] strItems = null;

			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, null);

			if (cr != null && cr.getCount() > 0) {
				strItems = new String[cr.getCount()];

				int i = 0;
				while (cr.moveToNext()) {
					strItems[i++] = cr.getString(cr.getColumnIndex("ItemNo"))
							+ "\t"
							+ cr.getString(cr.getColumnIndex("ItemName"));
				}
			}
			return strItems;

		} catch (SQLException ex) {
			return null;
		}

	}

	/**
	 * The array is one longer than the row count because index 0 holds the resource title. Two
	 * rows give {title, "1-A", "2-B"}; no rows gives null.
	 */
	public String[] GetTrans() {
		String strSql = ctx.getResources().getString(R.string.sql_trans);

		try {
			String[] strItems = null;

			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, null);

			if (cr != null && cr.getCount() > 0) {
				strItems = new String[cr.getCount() + 1];

				int i = 0;
				while (cr.moveToNext()) {

					cr.getString(cr.getColumnIndex("TransId"));

					// first entry is the list title
					if (i == 0) {
						strItems[i++] = ctx.getResources().getString(
								R.string.lyt_trans_type_title);
					}

					strItems[i++] = cr.getString(cr.getColumnIndex("TransId"))
							+ "-" + cr.getString(cr.getColumnIndex("TransName"));

				}
			}
			return strItems;

		} catch (SQLException ex) {
			return null;
		}

	}

	/**
	 * Returns the OfferCost column of the first match, or "0" when there is none.
	 */
	public String GetOfferPrice(String strOfferId) {
		String strPrice = "0";
		String strSql = "SELECT DISTINCT OfferId,OfferNameAr as OfferName,OfferCost,OfferPrice FROM iOffer WHERE OfferId =?";

		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, new String[] { strOfferId });

			if (cr != null && cr.moveToNext()) {
				strPrice = cr.getString(cr.getColumnIndex("OfferCost"));
			}

		} catch (SQLException ex) {
		}
		return strPrice;
	}

	/**
	 * The cursor is returned directly and is not stored in a static field.
	 */
	public Cursor GetSysParam() {
		String strSql = "SELECT DISTINCT * FROM SysParams";
		try {
			SetDatabase(appDbPath);
			return dbSrh.rawQuery(strSql, null);

		} catch (SQLException ex) {
			return null;
		}
	}

	/**
	 * OID is matched case-insensitively by upper-casing both sides. A missing row keeps the
	 * default "0", so only a ParameterValue of exactly "1" returns true; any other value shows the
	 * not-available alert and returns false. An SQLException returns false without the alert.
	 */
	public Boolean GetServiceAvailability(String strOID) {
		String strServiceAvailability = "0";
		String strSql = "SELECT * FROM SysParams WHERE upper(OID)=? AND parameterType='SERVICEAVAILABILITY'";

		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql,
					new String[] { strOID.toUpperCase() });
			if (cr != null && cr.moveToNext()) {
				strServiceAvailability = cr.getString(cr
						.getColumnIndex("ParameterValue"));
			}

			if (strServiceAvailability.equals("1")){
                             return true;
                        }
			else {
				 WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_Service_not_Available), ctx.getResources().getString(R.string.act_warning));
				return false;
			}

		} catch (SQLException ex) {
			return false;
		}

	}

	/**
	 * Falls back to defalutVal when no row matches or the query fails.
	 */
	public String GetServiceMinmums(String strOID, String defalutVal) {
		String strServiceMinmums = defalutVal;
		String strSql = "SELECT * FROM SysParams WHERE upper(OID)=? AND parameterType='SERVICEMINIMUMS'";

		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql,
					new String[] { strOID.toUpperCase() });

			if (cr != null && cr.moveToNext()) {
				strServiceMinmums = cr.getString(cr
						.getColumnIndex("ParameterValue"));
			}

		} catch (SQLException ex) {
			return defalutVal;
		}

		return strServiceMinmums;
	}

	/**
	 * Substitutes strListType for "****" in the sql_get_list_code resource; the query must return
	 * an ItemLabel column. Returns null when there are no rows.
	 */
	public String[] GetPayList(String strListType) {
		String[] strItems = null;

		String strSql = ctx.getResources().getString(R.string.sql_get_list_code)
				.replace("****", strListType);
		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, null);
			if (cr != null && cr.getCount() > 0) {
				strItems = new String[cr.getCount()];
				int i = 0;
				try {
					while (cr.moveToNext()) {

						strItems[i++] = cr.getString(cr
								.getColumnIndex("ItemLabel"));
					} // while
				} // try
				catch (SQLException ex) {}

			} // if
		}// try
		catch (SQLException ex) {}

		return strItems;

	}

	/**
	 * The '%' || ? || '%' pattern is built inside SQL so the label stays a bound argument, and
	 * SQLite LIKE ignores ASCII case. For example, "bank" matches "City Bank". Returns the first
	 * ListItemNo found, or "0".
	 */
	public String GetPayListValue(String strListType, String strLabel) {
		String strSql = "SELECT DISTINCT ListItemNo FROM ListCode WHERE ListItemType=?"
				+ " AND (ItemLabel_En LIKE '%' || ? || '%'"
				+ " OR ItemLabel_AR LIKE '%' || ? || '%')";
		String strResult = "0";
		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, new String[] { strListType,
					strLabel, strLabel });
			if (cr != null && cr.moveToNext()) {
				strResult = cr.getString(cr.getColumnIndex("ListItemNo"));
			}
		} catch (SQLException ex) {
		}
		return strResult;
	}

	/**
	 * Executes any caller-supplied statement on the app database.
	 */
	public boolean UpdateSysParamValue(String strSQL) {
		try {
			SetDatabase(appDbPath);
			dbSrh.execSQL(strSQL);
		} catch (SQLException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Clears iOffer_MTN, then inserts rows in array order with DesplayOrder 1, 2, 3 and so on. The
	 * columns take offer[0] as id, offer[1] and offer[2] as names, offer[3] as MobileType and
	 * offer[4] as OfferCost. Row errors are skipped and the result is always true.
	 */
	public boolean InsertToMTNOffers(String[][] arroffers) {
		DropData("DELETE FROM iOffer_MTN");

		int i = 1;

		for (String[] offer : arroffers) {

			String strSql = "INSERT INTO iOffer_MTN(OfferId,MainOfferId,OfferNameAr,OfferNameEn,MobileType,OfferCost,status,DesplayOrder) VALUES(?,'0',?,?,?,?,0,"
					+ String.valueOf(i++) + ")";

			try {
				SetDatabase(appDbPath);
				dbSrh.execSQL(strSql, new Object[] { offer[0], offer[1],
						offer[2], numericArg(offer[3]), offer[4] });
			} catch (SQLException ex) {
			}
		}
		return true;
	}

	/**
	 * Sets status 1 and uses offer[0] for both OfferId and OfferNo and offer[1] as OfferType.
	 * Unlike the other refresh methods, the first failing row stops the loop and returns false,
	 * leaving rows already inserted in place.
	 */
	public boolean InsertToSFOffers(String[][] arroffers) {
		DropData("DELETE FROM iOffer_SF");

		int i = 1;

		for (String[] offer : arroffers) {
			String strSql = "INSERT INTO iOffer_SF(OfferId,MainOfferId,OfferNameAr,OfferNameEn,MobileType,OfferCost,status,DesplayOrder,OfferType,OfferNo) VALUES(?,'0',?,?,?,?,1,"
					+ String.valueOf(i++)
					+ ",?,?)";

			try {
				SetDatabase(appDbPath);
				dbSrh.execSQL(strSql, new Object[] { offer[0], offer[2],
						offer[3], numericArg(offer[4]), numericArg(offer[5]),
						offer[1], offer[0] });
			} catch (SQLException ex) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Deletes only rows of this item type, so other types stay. Each item gives ItemNo, Arabic
	 * name, English name and ItemIndex in positions 0 to 3.
	 */
	public boolean InsertToAria(String[][] arritems, String strItemType) {
		try {
			SetDatabase(appDbPath);
			dbSrh.execSQL("DELETE FROM ListAria WHERE ItemType=?",
					new Object[] { strItemType });
		} catch (SQLException ex) {
		}

		for (String[] item : arritems) {
			String strSql = "INSERT INTO ListAria(ItemNo,ItemType,ItemName_Ar,ItemName_En,ItemIndex,isDeleted) VALUES(?,?,?,?,?,0)";

			try {
				SetDatabase(appDbPath);
				dbSrh.execSQL(strSql, new Object[] { numericArg(item[0]),
						strItemType, item[1], item[2], numericArg(item[3]) });
			} catch (SQLException ex) {
			}

		}

		return true;

	}

	/**
	 * Same pattern as InsertToAria: clears one ListItemType, then inserts number, two labels and
	 * order.
	 */
	public boolean InsertToListCode(String[][] arritems, String strItemType) {
		try {
			SetDatabase(appDbPath);
			dbSrh.execSQL("DELETE FROM ListCode WHERE ListItemType=?",
					new Object[] { strItemType });
		} catch (SQLException ex) {
		}

		for (String[] item : arritems) {
			String strSql = "INSERT INTO ListCode(ListItemNo,ListItemType,ItemLabel_Ar,ItemLabel_En,ListItemOrder) VALUES(?,?,?,?,?)";

			try {
				SetDatabase(appDbPath);
				dbSrh.execSQL(strSql, new Object[] { numericArg(item[0]),
						strItemType, item[1], item[2], numericArg(item[3]) });
			} catch (SQLException ex) {
			}

		}

		return true;
	}

	/**
	 * The delete matches the type case-insensitively, while new rows store strItemType as given.
	 * Each item is {OID, value}.
	 */
	public boolean InsertToSysParam(String[][] strParams, String strItemType) {
		try {
			SetDatabase(appDbPath);
			dbSrh.execSQL("DELETE FROM SysParams WHERE upper(parameterType)=?",
					new Object[] { strItemType.toUpperCase() });
		} catch (SQLException ex) {
		}

		for (String[] item : strParams) {
			String strSql = "INSERT INTO SysParams(OID,parameterType,ParameterValue) VALUES(?,?,?)";

			try {
				SetDatabase(appDbPath);
				dbSrh.execSQL(strSql, new Object[] { item[0], strItemType,
						item[1] });
			} catch (SQLException ex) {
			}

		}

		return true;
	}

	/**
	 * Replaces all Trans rows with {id, Arabic name, English name, index} items.
	 */
	public boolean InsertToTrans(String[][] arrItems) {
		DropData("DELETE FROM Trans");

		for (String[] item : arrItems) {
			String strSql = "INSERT INTO Trans(TransId,TransNameAr,TransNameEn,Indx) VALUES(?,?,?,?)";

			try {
				SetDatabase(appDbPath);
				dbSrh.execSQL(strSql, new Object[] { numericArg(item[0]),
						item[1], item[2], numericArg(item[3]) });
			} catch (SQLException ex) {
			}

		}

		return true;
	}

	/**
	 * Takes the price from offer[9] when the array has 10 elements, and otherwise from offer[8],
	 * so 9-element rows get equal cost and price. OfferPeriod is fixed at 30, and row-level SQL
	 * errors are skipped.
	 */
	public boolean InsertToYEMOffers(String[][] arroffers) {
		DropData("DELETE FROM iOffer");

		try {
			for (String[] offer : arroffers) {
				String strSql = "INSERT INTO iOffer(OfferId,MainOfferId,OfferNameAr,MobileType,OfferNameEn,status,BundleType,UIMType,DesplayOrder,IsMainOffer,OfferCost,OfferPrice,OfferPeriod) VALUES(?,'0',?,?,?,0,?,?,?,?,?,?,30)";
				String strPrice = (offer.length == 10) ? offer[9] : offer[8];

				try {
					SetDatabase(appDbPath);
					dbSrh.execSQL(strSql, new Object[] { offer[0], offer[1],
							offer[2], offer[3], numericArg(offer[4]),
							numericArg(offer[5]), numericArg(offer[6]),
							numericArg(offer[7]), numericArg(offer[8]),
							numericArg(strPrice) });
				} catch (SQLException ex) {
				}

			}
			return true;

		} catch (SQLException ex) {
			return false;
		}
	}

	/**
	 * Runs any statement on the app database; the refresh methods use it to empty a table first.
	 */
	public boolean DropData(String strSql) {
		try {
			SetDatabase(appDbPath);
			dbSrh.execSQL(strSql);
		} catch (SQLException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Substitutes strCond for "XXXX" in the sql_help resource and returns each ItemText value, or
	 * null when there are none.
	 */
	public String[] GetHelp(String strCond) {
		String strSql = ctx.getResources().getString(R.string.sql_help)
				.replace("XXXX", strCond);
		String[] strItems = null;

		try {
			SetDatabase(appDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, null);
			if (cr != null && cr.getCount() > 0) {
				strItems = new String[cr.getCount()];
				int i = 0;
				while (cr.moveToNext()) {
					strItems[i++] = cr.getString(cr
							.getColumnIndex("ItemText"));
				}
			}

		} catch (SQLException ex) {
		}

		return strItems;
	}

	/**
	 * Creates the table if needed, then inserts only items whose item[5] is "0", mapping id,
	 * sender, title, text and date from positions 0, 1, 2, 3 and 4. A repeated NotifyId breaks the
	 * primary key, and that row is skipped.
	 */
	public boolean InsertNotification(String[][] strValues) {

		try {
			CreateNotification();
		} catch (Exception ex) {
		}

		for (String[] item : strValues) {
			if (item[5].equals("0")) {
				String strSql = "INSERT INTO iNotification(NotifyId,MotifyTitle,NotifyText,NotifyDate,NotifySender) VALUES(?,?,?,?,?)";

				try {
					SetDatabase(accDbPath);
					dbSrh.execSQL(strSql, new Object[] { item[0], item[2],
							item[3], item[4], item[1] });
				} catch (SQLException ex) {
				}
			}

		}

		return true;
	}

	/**
	 * Once the table exists, CREATE TABLE throws, so this returns false; InsertNotification
	 * ignores the result.
	 */
	private boolean CreateNotification() {

		String strSql = new StringBuilder()
				.append("CREATE TABLE 'iNotification' ('NotifyId' text NOT NULL,")
				.append("'MotifyTitle' TEXT,'NotifyText' TEXT NOT NULL,")
				.append("'NotifyDate' TEXT,'NotifySender' TEXT,PRIMARY KEY('NotifyId'));\n")
				.toString();

		try {
			SetDatabase(accDbPath);
			dbSrh.execSQL(strSql);
		} catch (SQLException ex) {
			return false;
		}

		return true;

	}

	/**
	 * The cast orders ids numerically, so "10" comes before "9" in descending order. Each row
	 * becomes "id$$sender$$title$$text$$date$$0", rows are joined with ",,", and the result is ""
	 * when there are none or on error.
	 */
	public String GetNotification() {
		String strNotification = "";
		String strSql = "Select * from iNotification ORDER BY cast( NotifyId as int)  DESC";
		try {

			SetDatabase(accDbPath);
			Cursor cr = dbSrh.rawQuery(strSql, null);

			if (cr != null && cr.getCount() > 0) {

				while (cr.moveToNext()) {
					String strValue = cr.getString(cr
							.getColumnIndex("NotifyId"))
							+ "$$"
							+ cr.getString(cr.getColumnIndex("NotifySender"))
							+ "$$"
							+ cr.getString(cr.getColumnIndex("MotifyTitle"))
							+ "$$"
							+ cr.getString(cr.getColumnIndex("NotifyText"))
							+ "$$"
							+ cr.getString(cr.getColumnIndex("NotifyDate"))
							+ "$$0";
					if (!strNotification.equals(""))
						strNotification += (",," + strValue);
					else
						strNotification = strValue;
				} // while

			} // if
		}// try
		catch (SQLException ex) {
			strNotification = "";
		}

		return strNotification;

	}
        
}
