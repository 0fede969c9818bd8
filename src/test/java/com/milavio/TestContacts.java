package com.milavio;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test-only contacts provider (Robolectric has none): raw contacts and data rows in SQLite, with
 * one aggregate contact per raw contact (contact id = raw contact id).
 */
public class TestContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider, grants the contacts permissions, mounts storage; returns the provider. */
    public static TestContacts install() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        TestContacts p = Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.CallLog.AUTHORITY, p); // the call log too
        return p;
    }

    /** Adds a contact with the given name (null: none), phone and email; returns its id. */
    public long add(String name, String phone, String email) {
        return add("com.test", "test", name, phone, email);
    }

    /** Adds a contact in the account (type, name). */
    public long add(String type, String account, String name, String phone, String email) {
        ContentValues v = new ContentValues();
        v.put("account_type", type);
        v.put("account_name", account);
        long id = db.insert("raw_contacts", null, v);
        row(id, StructuredName.CONTENT_ITEM_TYPE, name);
        row(id, Phone.CONTENT_ITEM_TYPE, phone);
        row(id, Email.CONTENT_ITEM_TYPE, email);
        return changed(ContactsContract.Contacts.CONTENT_URI, id);
    }

    private void row(long id, String mime, String value) {
        if (value == null) return;
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", id);
        v.put("mimetype", mime);
        v.put("data1", value);
        if (mime != StructuredName.CONTENT_ITEM_TYPE) v.put("data2", 1);
        else { // the provider splits the name into given and family names, as a device's does
            String[] n = value.split(" ", 2);
            v.put(StructuredName.GIVEN_NAME, n[0]);
            if (n.length > 1) v.put(StructuredName.FAMILY_NAME, n[1]);
        }
        db.insert("data", null, v);
    }

    /** The values of one data kind of a contact, joined by ",". */
    public String values(long id, String mime) {
        Cursor c = db.rawQuery("SELECT group_concat(data1) FROM data WHERE raw_contact_id=? AND mimetype=?", new String[]{"" + id, mime});
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    /** Ids of all contacts, in insertion order. */
    public java.util.List<Long> ids() {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        Cursor c = db.rawQuery("SELECT _id FROM raw_contacts ORDER BY _id", null);
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        return ids;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder d = new StringBuilder();
        for (int i = 1; i <= 15; i++) d.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0" + d + ")");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0)");
        db.execSQL("CREATE TRIGGER del AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END");
        String first = "(SELECT data1 FROM data x WHERE x.raw_contact_id = r._id AND x.mimetype = '%s' LIMIT 1)";
        String name = String.format(first, StructuredName.CONTENT_ITEM_TYPE), phone = String.format(first, Phone.CONTENT_ITEM_TYPE),
                org = String.format(first, Organization.CONTENT_ITEM_TYPE), mail = String.format(first, Email.CONTENT_ITEM_TYPE);
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id, 'lk' || r._id AS lookup, coalesce(" + name + ", " + org + ", " + phone + ", " + mail
                + ") AS display_name, CASE WHEN " + name + " IS NOT NULL THEN 40 WHEN " + org + " IS NOT NULL THEN 30 WHEN " + phone + " IS NOT NULL THEN 20 ELSE 10 END AS display_name_source, "
                + phone + " IS NOT NULL AS has_phone_number, times_contacted, last_time_contacted, starred, NULL AS photo_id, NULL AS photo_uri, NULL AS photo_thumb_uri, "
                + "1 AS in_visible_group, 1 AS in_default_directory, 0 AS pinned, NULL AS custom_ringtone, 0 AS send_to_voicemail, 0 AS contact_last_updated_timestamp FROM raw_contacts r WHERE deleted = 0");
        // the alternative name of a two-part name is "Family, Given", as the device's provider makes it
        String alt = "CASE WHEN display_name_source = 40 AND instr(display_name, ' ') > 0 THEN substr(display_name, instr(display_name, ' ') + 1) || ', ' || substr(display_name, 1, instr(display_name, ' ') - 1) ELSE display_name END";
        db.execSQL("CREATE VIEW contacts2 AS SELECT *, display_name AS display_name_primary, " + alt + " AS display_name_alt, display_name AS sort_key, " + alt + " AS sort_key_alt, display_name AS phonebook_label FROM contacts");
        db.execSQL("CREATE VIEW raw AS SELECT r.*, r._id AS contact_id, c.display_name FROM raw_contacts r LEFT JOIN contacts c ON c._id = r._id");
        db.execSQL("CREATE VIEW datav AS SELECT d.*, d.raw_contact_id AS contact_id, r.account_type, r.account_name, c.lookup, c.display_name, c.display_name_primary, c.display_name_source, c.sort_key, c.has_phone_number,"
                + " c.times_contacted, c.last_time_contacted, c.starred, c.photo_id, c.photo_uri, c.photo_thumb_uri, c.in_visible_group, c.in_default_directory, c.custom_ringtone FROM data d JOIN raw r ON r._id = d.raw_contact_id JOIN contacts2 c ON c._id = r._id");
        db.execSQL("CREATE VIEW view_data AS SELECT * FROM datav"); // the provider's own view, named in selections
        // phone lookup: the contacts with a phone number, matched on the number's digits as the device does
        db.execSQL("CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name, d.data1 AS number, d.data2 AS type, d.data3 AS label, c.lookup, c.times_contacted, c.last_time_contacted,"
                + " c.starred, c.photo_id, c.photo_uri, c.photo_thumb_uri, c.in_visible_group, c.has_phone_number, c.custom_ringtone, c.send_to_voicemail,"
                + " replace(replace(replace(replace(replace(replace(d.data1, ' ', ''), '-', ''), '(', ''), ')', ''), '.', ''), '+', '') AS digits"
                + " FROM data d JOIN contacts2 c ON c._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    private String table(Uri uri) {
        String p = uri.getPath();
        if (p.matches("/contacts/\\d+/data")) return "datav"; // a contact's data rows
        if (p.startsWith("/contacts")) return "contacts2";
        if (p.startsWith("/raw_contacts")) return "raw";
        if (p.startsWith("/data")) return "datav";
        if (p.startsWith("/groups")) return "groups";
        if (p.startsWith("/calls")) return "calls";
        if (p.startsWith("/phone_lookup")) return "phone_lookup";
        return null;
    }

    private String where(Uri uri, String selection) {
        String p = uri.getPath(), w = null;
        if (p.startsWith("/data/phones")) w = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        else if (p.startsWith("/data/emails")) w = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
        else if (p.matches("/contacts/\\d+/data")) w = "contact_id = " + uri.getPathSegments().get(1);
        else if (p.matches("/\\w+/\\d+")) w = "_id = " + ContentUris.parseId(uri);
        return w == null ? selection : selection == null ? w : "(" + selection + ") AND " + w;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String t = table(uri), where;
        if ("phone_lookup".equals(t)) { // the last 7 digits meet, as the device's loose number match
            String digits = uri.getLastPathSegment().replaceAll("\\D", "");
            where = "substr(digits, -7) = ?";
            args = new String[]{digits.substring(Math.max(0, digits.length() - 7))};
        } else {
            where = where(uri, selection);
        }
        Cursor c = t == null ? null : db.query(t, projection, where, args, null, null, sort);
        // as the device's providers: cursors watch the whole authority, writes notify it
        if (c != null) c.setNotificationUri(getContext().getContentResolver(), t.equals("calls") ? android.provider.CallLog.Calls.CONTENT_URI : ContactsContract.AUTHORITY_URI);
        return c;
    }

    private <T> T changed(Uri uri, T result) {
        getContext().getContentResolver().notifyChange(table(uri).equals("calls") ? android.provider.CallLog.Calls.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI, null);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String t = table(uri);
        long id = db.insert(t.equals("raw") ? "raw_contacts" : t.equals("calls") ? t : "data", null, values);
        return changed(uri, ContentUris.withAppendedId(uri, id));
    }

    // Writes go to the base tables; contact_id selections on raw contacts mean their _id.
    private String base(Uri uri) {
        return table(uri).equals("datav") ? "data" : table(uri).equals("calls") ? "calls" : "raw_contacts";
    }

    private String baseWhere(Uri uri, String selection) {
        String w = where(uri, selection);
        return w == null ? null : w.replace("contact_id", "_id");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return changed(uri, db.delete(base(uri), base(uri).equals("data") ? where(uri, selection) : baseWhere(uri, selection), args));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return changed(uri, db.update(base(uri), values, base(uri).equals("data") ? where(uri, selection) : baseWhere(uri, selection), args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
