// Stand-in for the phone's contacts provider (ContactsContract), which the Robolectric host lacks:
// keeps raw contacts and their name and phone data rows in an in-memory SQLite database and
// answers phone queries (content://com.android.contacts/data/phones) from them. Registered by the
// start command and the tests with Robolectric.setupContentProvider(ContactsProvider.class,
// ContactsContract.AUTHORITY).
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so contacts last only as long as this provider instance,
        // unlike the phone's stored contacts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT p._id AS _id, p.raw_contact_id AS contact_id, p.data1 AS data1,"
                + " p.data2 AS data2, n.data1 AS display_name, 1 AS has_phone_number FROM data p"
                + " LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "' WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    private static String table(Uri uri) {
        switch (uri.getPath()) {
            case "/raw_contacts":
                return "raw_contacts";
            case "/data":
                return "data";
            case "/data/phones":
                return "phones";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the phone's contacts provider, which
        // returns one for each of its URIs.
        return null;
    }
}
