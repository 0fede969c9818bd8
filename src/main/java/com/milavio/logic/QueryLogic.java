package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.milavio.interfaces.IContactsQuery;

import java.util.ArrayList;

/**
 * The contacts and call log queries. Callers read the cursors by column index, so each projection
 * keeps its order.
 */
public class QueryLogic {

    private static QueryLogic instance;

    private QueryLogic() {
    }

    public static QueryLogic getInstance() {
        if (instance == null) {
            instance = new QueryLogic();
        }
        return instance;
    }

    // Every contact, in IContactsQuery.PROJECTION order
    public Cursor getAllContactsMapCursor(Context context) {
        return context.getContentResolver().query(IContactsQuery.CONTENT_URI, IContactsQuery.PROJECTION, null, null, IContactsQuery.SORT_ORDER);
    }

    /**
     * The contacts list columns: 0 id, 1 lookup key, 2 display name (in the display order setting),
     * 3 sort key, 4 has phone, 5 starred, 6 last time contacted, 7 photo thumbnail uri, 8 photo id,
     * 9 times contacted.
     */
    private String[] getListProjection() {
        SettingsLogic settings = SettingsLogic.getInstance();
        return new String[]{Contacts._ID, Contacts.LOOKUP_KEY,
                settings.getDisplayOrder() == 1 ? Contacts.DISPLAY_NAME_ALTERNATIVE : Contacts.DISPLAY_NAME_PRIMARY,
                settings.getSortOrder() == 1 ? Contacts.SORT_KEY_ALTERNATIVE : Contacts.SORT_KEY_PRIMARY,
                Contacts.HAS_PHONE_NUMBER, Contacts.STARRED, Contacts.LAST_TIME_CONTACTED,
                Contacts.PHOTO_THUMBNAIL_URI, Contacts.PHOTO_ID, Contacts.TIMES_CONTACTED};
    }

    /**
     * Named contacts, only those in visible groups unless all contacts are shown, only those with
     * phones when so set, and only the given ids when ids is not null.
     */
    private String getListSelection(ArrayList ids, ArrayList<String> args) {
        SettingsLogic settings = SettingsLogic.getInstance();
        StringBuilder selection = new StringBuilder(Contacts.DISPLAY_NAME + " IS NOT NULL");
        if (!settings.shouldDisplayAllContacts()) {
            selection.append(" AND ").append(Contacts.IN_VISIBLE_GROUP).append(" = 1");
        }
        if (settings.getShowOnlyContactsWithPhones()) {
            selection.append(" AND ").append(Contacts.HAS_PHONE_NUMBER).append(" = 1");
        }
        if (ids != null) {
            selection.append(" AND ").append(Contacts._ID).append(" IN (");
            for (int i = 0; i < ids.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(ids.get(i)));
            }
            selection.append(")");
        }
        return selection.toString();
    }

    // Most contacted (filter 3) and unused (filter 5) lists are ranked; the others follow the sort order setting.
    private String getListSortOrder(int filterType) {
        if (filterType == 3) {
            return Contacts.TIMES_CONTACTED + " DESC";
        }
        if (filterType == 5) {
            return Contacts.LAST_TIME_CONTACTED + " ASC";
        }
        return SettingsLogic.getInstance().getSortOrder() == 1 ? Contacts.SORT_KEY_ALTERNATIVE : Contacts.SORT_KEY_PRIMARY;
    }

    public Cursor getContactsListFragmentCursor(Context context, ArrayList ids) {
        ArrayList<String> args = new ArrayList<>();
        String selection = getListSelection(ids, args);
        return context.getContentResolver().query(Contacts.CONTENT_URI, getListProjection(), selection,
                args.toArray(new String[0]), getListSortOrder(1));
    }

    public Loader<Cursor> getContactsListFragmentCursorLoader(Context context, ArrayList ids, int filterType) {
        ArrayList<String> args = new ArrayList<>();
        String selection = getListSelection(ids, args);
        return new CursorLoader(context, Contacts.CONTENT_URI, getListProjection(), selection,
                args.toArray(new String[0]), getListSortOrder(filterType));
    }

    public Loader<Cursor> getChooseFavoritesCursorLoader(Context context) {
        return getContactsListFragmentCursorLoader(context, null, 1);
    }

    public Loader<Cursor> getSelectContactCursorLoader(Context context) {
        return getContactsListFragmentCursorLoader(context, null, 1);
    }

    // Starred contacts, read by column name
    public Cursor getFavoritesCursor(Context context) {
        String[] projection = {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.TIMES_CONTACTED,
                Contacts.HAS_PHONE_NUMBER, Contacts.STARRED, Contacts.PHOTO_URI};
        return context.getContentResolver().query(Contacts.CONTENT_URI, projection, Contacts.STARRED + " = ?",
                new String[]{"1"}, Contacts.SORT_KEY_PRIMARY);
    }

    // 0 id; contacts contacted at least once, most contacted first
    public Cursor getMostContactedCursor(Context context) {
        return context.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID},
                Contacts.TIMES_CONTACTED + " > ?", new String[]{"0"}, Contacts.TIMES_CONTACTED + " DESC");
    }

    // 0 id, 1 last time contacted; least recently contacted first
    public Cursor getUnusedContactsCursor(Context context) {
        return context.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.LAST_TIME_CONTACTED},
                null, null, Contacts.LAST_TIME_CONTACTED + " ASC");
    }

    // 0 contact id, 1 company, 2 job title
    public Cursor getOrganizationsCursor(Context context) {
        return context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Organization.COMPANY, Organization.TITLE},
                Data.MIMETYPE + " = ?", new String[]{Organization.CONTENT_ITEM_TYPE}, null);
    }

    // 0 id, 1 number, 2 type, 3 date, 4 duration; calls after fromDate (0 gives all), newest first
    public Cursor getCallLogsCursor(Context context, String fromDate) {
        Uri uri = Calls.CONTENT_URI;
        String[] projection = {Calls._ID, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION};
        return context.getContentResolver().query(uri, projection, Calls.DATE + " > ?", new String[]{fromDate}, Calls.DATE + " DESC");
    }

    // 0 id, 1 number, 2 date; missed calls not yet seen, newest first
    public Cursor getMissedCallsCursor(Context context) {
        String[] projection = {Calls._ID, Calls.NUMBER, Calls.DATE};
        return context.getContentResolver().query(Calls.CONTENT_URI, projection, Calls.TYPE + " = ? AND " + Calls.NEW + " = ?",
                new String[]{String.valueOf(Calls.MISSED_TYPE), "1"}, Calls.DATE + " DESC");
    }
}
