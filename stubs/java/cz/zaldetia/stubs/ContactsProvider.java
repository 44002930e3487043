// Stand-in for the device's contacts provider (ContactsContract), which Robolectric lacks.
// The host registers it under ContactsContract's authority. It keeps the data rows given to it
// (SQLite) and answers ContactsPlugin's query; every insert notifies the contacts URI.
package cz.zaldetia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, mimetype TEXT,"
                        + " data1 TEXT, data2 INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        }.getWritableDatabase();
        return true;
    }

    /**
     * This stub answers only the Data table's URI, and update and delete throw, whereas the device
     * contacts provider serves its other tables and supports both.
     */
    private static void only(Uri uri) {
        if (!uri.equals(ContactsContract.Data.CONTENT_URI)) throw new IllegalArgumentException("not answered here: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        only(uri);
        return db.query("data", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        only(uri);
        long id = db.insertOrThrow("data", null, values);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
