package com.milavio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the contacts provider (Robolectric has none): contacts, raw_contacts and data in an
 * in-memory SQLite, one contact per raw contact; data queries read a view joined with both.
 */
public class ContactsTestProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a fresh, empty provider under the contacts authority. */
    public static void install() {
        Robolectric.setupContentProvider(ContactsTestProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a name and phones in the account (type, name); returns its contact id. */
    public static long add(android.content.Context c, String type, String account, String name, String... phones) {
        ContentValues v = new ContentValues();
        v.put("account_type", type);
        v.put("account_name", account);
        long raw = Long.parseLong(c.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, v).getLastPathSegment());
        data(c, raw, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        for (String p : phones) data(c, raw, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, p);
        return raw; // contact ids follow raw contact ids here
    }

    private static void data(android.content.Context c, long raw, String mime, String data1) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", raw);
        v.put("mimetype", mime);
        v.put("data1", data1);
        v.put("data2", 2);
        c.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder d = new StringBuilder();
        for (int i = 1; i <= 15; i++) d.append(", data").append(i);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name, lookup, starred INTEGER DEFAULT 0,"
                + " photo_id, photo_uri, photo_thumb_uri, has_phone_number INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1,"
                + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0, custom_ringtone,"
                + " send_to_voicemail INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name, account_type,"
                + " deleted INTEGER DEFAULT 0, display_name, starred INTEGER DEFAULT 0, version INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, is_primary INTEGER DEFAULT 0,"
                + " is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0" + d + ")");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type, r.deleted,"
                + " c.display_name, c.display_name AS display_name_alt, c.lookup, c.starred, c.photo_id, c.photo_uri,"
                + " c.photo_thumb_uri, c.has_phone_number, c.in_visible_group, c.times_contacted, c.last_time_contacted"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
        return true;
    }

    // contacts, raw_contacts, data (data/phones and data/emails filter by kind); a trailing id selects one row
    private String table(Uri uri, boolean read) {
        String t = uri.getPathSegments().get(0);
        return t.equals("data") ? (read ? "view_data" : "data") : t;
    }

    private String where(Uri uri, String selection) {
        String w = selection == null ? "1" : "(" + selection + ")";
        String last = uri.getLastPathSegment();
        if (uri.getPathSegments().size() > 1 && last.matches("\\d+")) w += " AND _id = " + last;
        if (uri.getPath().startsWith("/data/phones")) w += " AND mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        if (uri.getPath().startsWith("/data/emails")) w += " AND mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
        return w;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri, true), projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        String t = table(uri, false);
        if (t.equals("raw_contacts")) {
            v.put("contact_id", db.insert("contacts", "lookup", new ContentValues()));
            v.put("_id", v.getAsLong("contact_id"));
        }
        long id = db.insert(t, null, v);
        if (t.equals("data")) {
            String raw = v.getAsString("raw_contact_id"), mime = v.getAsString("mimetype");
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[]{v.getAsString("data1"), raw});
                db.execSQL("UPDATE contacts SET display_name = ?, lookup = _id WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                        new Object[]{v.getAsString("data1"), raw});
            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[]{raw});
            }
        }
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues v, String selection, String[] args) {
        return db.update(table(uri, false), v, where(uri, selection), args);
    }

    /** Deleting contacts or raw contacts removes the other and their data too. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(table(uri, false), where(uri, selection), args);
        db.execSQL("DELETE FROM raw_contacts WHERE contact_id NOT IN (SELECT _id FROM contacts)");
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
