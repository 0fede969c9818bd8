/*
 * Reads and writes the Android contacts provider for the rest of the app through one lazily
 * created instance. Each per-contact reader runs one ContentResolver query, skips duplicate rows
 * and returns null instead of an empty list. addAllDetailsToContact chains these readers, and
 * createContactsMap builds the full contact list from a QueryLogic cursor before filling company
 * and title in one extra pass. Writes go out as ContentProviderOperation batches: inserts whose
 * rows point back at the raw contact created first, deletes applied 300 at a time, starring, and
 * choosing a default number. The instance also holds shared state: a checked-contacts set that
 * initCheckedMap or checkAllContacts must create before checkContact is called, phone-number maps
 * that loadNumberToIdMap must fill before the lookup methods run, and photo versions loaded from a
 * file and refreshed by PhotosVersionTask.
 */
package com.milavio.logic;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.DialogListViewItem;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactGroup;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactName;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.data.tasks.SimplerTask;
import com.milavio.data.tasks.SimplerTaskPriority;
import com.milavio.data.tasks.SimplerTaskType;
import com.milavio.interfaces.IContactsQuery;
import com.milavio.model.data.FtsContact;
import com.milavio.ui.views.DialogListView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ContactsLogic extends BaseLogic {

    private OnAlgoliaSearchResultListener algoliaListener;

    public interface OnAlgoliaSearchResultListener {

        void onAlgoliaSearchResult(ArrayList<FtsContact> ftsContacts);

    }

    public interface OnSetDefaultNumberListener {

        void onSetDefaultNumberListener(String number);
    }

    /**
     * The single shared instance. getInstance creates it on first use, and killLogic sets it back
     * to null so that the next call builds a fresh one.
     */
    private static ContactsLogic instance;

    /**
     * A raw map used as a set of checked contact ids, with each id stored as both key and value.
     * It is null until initCheckedMap or checkAllContacts runs, and null again after
     * deleteCheckedMap. The count and lookup methods treat null as empty, but checkContact needs
     * the map to exist.
     */
    private HashMap checkedContactsMap = null;
    /**
     * These map the key that StringsUtils.getPhoneNumberMapKey gives for a number to the contact
     * id and to its display name. Both stay null until loadNumberToIdMap succeeds. After that they
     * are replaced whole and never edited in place, so a volatile read sees a complete map.
     */
    private volatile HashMap<String, Long> numberToIdMap;
    private volatile HashMap<String, String> numberToNameMap;

    /**
     * Restores the photo versions saved by photosVersionTaskDoInBackground, so getPhotoVersion can
     * answer before the task runs. When the loader returns null, photoVersions stays null and
     * getPhotoVersion returns -1 for every id.
     */
    private ContactsLogic() {
        Object versions = FilesUtils.loadPhotosVersionsFromFile();
        if (versions != null) {
            photoVersions = (HashMap) versions;
        }
    }

    public void setAlgoliaListener(OnAlgoliaSearchResultListener listener) {
        algoliaListener = listener;
    }

    /**
     * Lists the groups a contact belongs to by joining its GroupMembership rows with the
     * id-to-title map from getGroupNamesById. A group titled "My Contacts" in any case is left
     * out. A later group whose title matches an earlier one, ignoring case, is dropped: with
     * "Family" and then "family", only the first is kept. An empty result gives null, and a query
     * failure is printed while the groups read so far are kept.
     */
    private ArrayList<ContactGroup> getContactGroups(long contactId, ContentResolver contentResolver) {
        String wherePerson;
        ArrayList<ContactGroup> commonGroups;
        Cursor group;
        String DATA = ContactsContract.Data.DATA1;
        // The keys of this map are boxed Integer ids, so the membership id below is also read with
        // getInt. Reading it as a long would box it to Long, and the lookup would never match.
        HashMap groupNames = getGroupNamesById(contentResolver);

        commonGroups = new ArrayList<>();

        wherePerson = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " = ?";
        String[] whereParamsPerson = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(contactId)};

        String[] projections = new String[]{ContactsContract.CommonDataKinds.GroupMembership.DATA1};
        group = null;
        try {
            group = contentResolver.query(ContactsContract.Data.CONTENT_URI, projections, wherePerson, whereParamsPerson, null);
            // DATA1 of a membership row holds the row id of the group, which is the key into
            // groupNames.
            int indexColumn = group.getColumnIndex(DATA);
            while (group.moveToNext()) {
                int id = group.getInt(indexColumn);
                String name = (String) groupNames.get(id);
                if (name != null && !name.toLowerCase(Locale.getDefault()).equals("my contacts")) {
                    ContactGroup group2;
                    group2 = new ContactGroup();
                    group2.setId(id);
                    group2.setName(name);
                    boolean addGroup = true;
                    for (ContactGroup contactGroup : commonGroups) {
                        if (contactGroup.getName().toLowerCase(Locale.getDefault()).equals(name.toLowerCase(Locale.getDefault()))) {
                            addGroup = false;
                            break;
                        }
                    }
                    if (!addGroup) continue;
                    commonGroups.add(group2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (group != null) {
                group.close();
            }
        }


        if (commonGroups.isEmpty()) {
            commonGroups = null;
        }
        return commonGroups;
    }

    /**
     * The first call creates the instance, and its constructor reads the photo versions file.
     * Later calls return that same object until killLogic clears it.
     */
    public static ContactsLogic getInstance() {
        if (instance == null) {
            instance = new ContactsLogic();
        }
        return instance;
    }

    /**
     * Collects a contact's instant-messaging handles, each with a readable protocol name. Rows
     * with a null or empty handle are skipped, and a handle that was seen before keeps only its
     * first row. No rows, or any exception while reading, give null.
     */
    private ArrayList<ContactIm> getContactIms(long contactId, ContentResolver contentResolver, Resources resources) {
        Cursor cursor = null;
        ArrayList<ContactIm> ims = new ArrayList<>();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String where = ContactsContract.Data.CONTACT_ID + " = ?";
        String mimetype = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;

        // These are bound in order to the CONTACT_ID placeholder and then to the MIMETYPE
        // placeholder of the selection built in the query call.
        String[] whereParams = new String[]{String.valueOf(contactId), mimetype};
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL};
        try {
            cursor = contentResolver.query(uri, projection, where + " AND " + ContactsContract.Data.MIMETYPE + " = ?", whereParams, null);
            int valueIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
            int protocolIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL);
            int protocolCustomIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
            while (cursor.moveToNext()) {
                String value = cursor.getString(valueIndex);
                int protocol = cursor.getInt(protocolIndex);
                if (value != null && !value.isEmpty()) {
                    String customProtocol;
                    // Non-negative protocols get the platform label. Any other value takes its text
                    // from the custom protocol column.
                    if (protocol >= 0) {
                        customProtocol = ContactsContract.CommonDataKinds.Im.getProtocolLabel(resources, protocol, "Undefined").toString();
                    } else {
                        customProtocol = cursor.getString(protocolCustomIndex);
                    }
                    boolean shouldAddIm = true;
                    // This is an exact, case-sensitive match on the handle alone. The protocol is
                    // not compared, so the same handle under two protocols keeps only the first.
                    for (ContactIm contactIm : ims) {
                        if (contactIm.getValue().equals(value)) {
                            shouldAddIm = false;
                        }
                    }
                    if (shouldAddIm) {
                        ContactIm im = new ContactIm(value, customProtocol, protocol);
                        ims.add(im);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (ims.isEmpty()) {
            return null;
        }
        return ims;
    }

    /**
     * Returns the contact's website strings in row order, each distinct value once, or null when
     * there are none. A query failure is printed and the rows read so far are kept.
     */
    private ArrayList<String> getContactWebsites(long contactId, ContentResolver contentResolver) {
        String where;
        String mimetype;
        ArrayList<String> websites;
        Uri uri;

        Cursor cursor2 = null;

        websites = new ArrayList<String>();

        uri = ContactsContract.Data.CONTENT_URI;
        where = ContactsContract.Data.CONTACT_ID + " = ?";
        mimetype = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;

        String[] whereParams = new String[]{String.valueOf(contactId), mimetype};
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Website.DATA};

        try {
            cursor2 = contentResolver.query(uri, projection, where + " AND " + ContactsContract.Data.MIMETYPE + " = ?", whereParams, null);
            int valueIndex = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA);
            while (cursor2.moveToNext()) {
                String value = cursor2.getString(valueIndex);
                boolean shouldAddWebsite = true;
                for (String website : websites) {
                    if (website != null && website.equals(value)) {
                        shouldAddWebsite = false;
                    }
                }
                if (!shouldAddWebsite) continue;
                websites.add(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }

        if (websites.isEmpty()) {
            websites = null;
        }

        return websites;
    }

    /**
     * Turns a stored event date into a display form plus its day of the year. For "1990-03-15",
     * parsing gives 15 March 1990; in an English locale the display string is "March 15, 1990",
     * and the day of year is 31 + 28 + 15 = 74. When parsing throws, for example on null, the raw
     * value is kept as the date, the day of year is -1 and the type label is empty. The database
     * value is the input in both cases.
     */
    public ContactEvent createContactEvent(String eventDate, int eventType, Cursor cursor) {
        DateFormat dateFormat;
        DateFormat returnFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        int dayOfYear;
        Date date;
        String newDate;
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            date = dateFormat.parse(eventDate);
            newDate = returnFormat.format(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            ContactEvent event = new ContactEvent();
            event.setDate(newDate);
            event.setDayOfYear(dayOfYear);
            event.setType(eventType);
            // The cursor must be positioned on this event's row, because a custom type reads its
            // label text from that row.
            event.setTypeString(getEventTypeLabel(eventType, cursor));
            event.setDatabaseValue(eventDate);

            return event;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ContactEvent event = new ContactEvent();
        event.setDate(eventDate);
        event.setDayOfYear(-1);
        event.setType(eventType);
        event.setTypeString("");
        event.setDatabaseValue(eventDate);

        return event;
    }

    /**
     * Builds every contact keyed by id, in the order the QueryLogic cursor returns them; the
     * LinkedHashMap keeps that order. A null context falls back to the application context. With
     * no context, or without contacts permission, the result is an empty map. A cursor failure is
     * printed and keeps the contacts read so far, and company and title are then filled for all of
     * them.
     */
    public LinkedHashMap<Long, Contact> createContactsMap(Context context) {
        Context appContext;
        if (context == null) {
            appContext = SimplerApplication.getContext();
        } else {
            appContext = context;
        }
        LinkedHashMap<Long, Contact> contactsMap = new LinkedHashMap<>();
        if (appContext == null || !PermissionUtils.hasContactsPermissions(appContext)) {
            return contactsMap;
        }
        Cursor cursor = null;
        try {
            cursor = QueryLogic.getInstance().getAllContactsMapCursor(appContext);
            while (cursor.moveToNext()) {
                // Column positions are fixed by QueryLogic's cursor: 0 is the id, 1 the lookup
                // key, 2 the display name, 3 the name source, 4 the phone flag, 5 and 6 the
                // contact count and last contact time, 7 the favorite flag, and 8 a value that is
                // non-zero when there is a photo. getContactFromDataBaseById reads the same
                // positions.
                long contactId = cursor.getLong(0);
                String lookupKey = cursor.getString(1);
                int timesContacted = cursor.getInt(5);
                long lastTimeContacted = cursor.getLong(6);
                boolean hasPhoto = cursor.getLong(8) != 0L;
                String displayName = cursor.getString(2);
                // 40 is the display name source of a structured name
                boolean hasStructuredName = cursor.getInt(3) == 40;
                boolean hasPhones = cursor.getInt(4) == 1;
                boolean favorite = cursor.getInt(7) == 1;

                Contact contact = new Contact();
                contact.setId(contactId);
                contact.setDisplayName(displayName);
                contact.setLookupKey(lookupKey);
                contact.setHasStructuredName(hasStructuredName);
                contact.setHasPhones(hasPhones);
                contact.setTimesContacted(timesContacted);
                contact.setLastTimeContacted(lastTimeContacted);
                contact.setFavorite(favorite);
                contact.setHasPhoto(hasPhoto);
                contactsMap.put(contactId, contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // This needs the finished map, because organization rows for ids that are not in it are
        // ignored.
        addContactsOrganizationDetails(contactsMap, appContext.getContentResolver());
        return contactsMap;
    }

    /**
     * Maps an event type code to a display label. Code 0 reads the row's own label from DATA3 and
     * falls back to the Custom string when that read throws. Code 1 is Anniversary, 3 is Birthday,
     * and any other code is Other.
     */
    private String getEventTypeLabel(int eventType, Cursor cursor) {
        String string;
        switch (eventType) {
            case 0: {
                try {
                    string = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                } catch (Exception e) {
                    string = SimplerApplication.getContext().getString(R.string.Custom);
                }
                break;
            }
            case 1: {
                string = SimplerApplication.getContext().getString(R.string.Anniversary);
                break;
            }
            case  3: {
                string = SimplerApplication.getContext().getString(R.string.Birthday);
                break;
            }
            default: {
                string = SimplerApplication.getContext().getString(R.string.Other);
            }
        }

        return string;
    }

    public ArrayList<ContactEmail> getContactEmails(long contactId, ContentResolver contentResolver) {
        String email;
        ArrayList<ContactEmail> contactEmails;
        Cursor cursor = null;

        contactEmails = new ArrayList<ContactEmail>();
        try {
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL}, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
            int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
            while (cursor.moveToNext()) {
                email = cursor.getString(emailIndex);
                String emailLower;
                String email2Lower;
                if (email == null) continue;
                int typeValue = cursor.getInt(typeIndex);
                // The label comes from getPhoneTypeLabel, which for type 0 reads the LABEL column
                // that this projection includes.
                ContactEmail contactEmail = new ContactEmail(email, this.getPhoneTypeLabel(typeValue, cursor), typeValue);
                boolean addEmail = true;
                for (ContactEmail email1 : contactEmails) {
                    if (email1 == null) continue;
                    email2Lower = email1.getEmailAddress().toLowerCase(Locale.getDefault());
                    emailLower = email.toLowerCase(Locale.getDefault());
                    if (!email2Lower.equals(emailLower)) continue;
                    addEmail = false;
                }

                if (!addEmail) continue;
                contactEmails.add(contactEmail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (contactEmails.isEmpty()) {
            contactEmails = null;
        }
        return contactEmails;
    }

    /**
     * Returns the contact's events as built by createContactEvent. An event whose stored date
     * string equals an earlier one is dropped even when its type differs, so two events on
     * "2001-06-01" keep only the first read. No rows, or any exception, give null.
     */
    public ArrayList<ContactEvent> getContactEvents(long contactId, ContentResolver contentResolver) {
        Cursor cursor = null;
        ArrayList<ContactEvent> events = new ArrayList<>();
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
        String[] whereParams = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(contactId)};
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.LABEL};
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, where, whereParams, null);
            int dateIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE);
            while (cursor.moveToNext()) {
                String eventDate = cursor.getString(dateIndex);
                ContactEvent event = createContactEvent(eventDate, cursor.getInt(typeIndex), cursor);
                boolean shouldAddEvent = true;
                for (ContactEvent contactEvent : events) {
                    if (contactEvent.getDatabaseValue().equals(eventDate)) {
                        shouldAddEvent = false;
                        break;
                    }
                }
                if (shouldAddEvent) {
                    events.add(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (events.isEmpty()) {
            return null;
        }
        return events;
    }

    /**
     * Maps a type code to a display label. Code 0 reads the row's LABEL column and falls back to
     * Custom if that read throws. Code 1 is Home, 2 is Work, 4 is Mobile, and any other code is
     * Other.
     */
    private String getPhoneTypeLabel(int phoneType, Cursor cursor) {
        String string;
        switch (phoneType) {
            case 0: {
                try {
                    string = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                } catch (Exception e) {
                    string = SimplerApplication.getContext().getString(R.string.Custom);
                }
                break;
            }
            case 4: {
                string = SimplerApplication.getContext().getString(R.string.Mobile);
                break;
            }
            case 2: {
                string = SimplerApplication.getContext().getString(R.string.Work);
                break;
            }
            case 1: {
                string = SimplerApplication.getContext().getString(R.string.Home);
                break;
            }
            default: {
                string = SimplerApplication.getContext().getString(R.string.Other);
            }
        }

        return string;
    }

    /**
     * Returns the contact's note text, or null when the query yields no cursor or no non-empty
     * note. When there are several note rows, the last non-empty one read wins.
     */
    public String getContactNotes(long contactId, ContentResolver contentResolver) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String where = ContactsContract.CommonDataKinds.Nickname.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
        Cursor cursor = contentResolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Note.NOTE}, where, whereParameters, null);
        if (cursor == null) {
            return null;
        }
        int noteIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
        String note = null;
        while (cursor.moveToNext()) {
            String temp = cursor.getString(noteIndex);
            if (temp == null || temp.isEmpty()) continue;
            note = temp;
        }
        cursor.close();

        return note;
    }

    /**
     * Builds a map from group row id, boxed as Integer, to group title, covering every group. A
     * failure is printed, and the entries read so far are returned.
     */
    private HashMap getGroupNamesById(ContentResolver contentResolver) {
        Cursor cursor;
        HashMap groupNames = new HashMap();
        String nameColumn = ContactsContract.Groups.TITLE;
        String columnId = ContactsContract.Groups._ID;
        String orderBy = nameColumn;

        String[] projections = new String[]{columnId, nameColumn};

        cursor = null;
        try {
            cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, projections, null, null, orderBy);
            int idColumnIndex = cursor.getColumnIndex(columnId);
            int nameColumnIndex = cursor.getColumnIndex(nameColumn);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idColumnIndex);
                String groupName = cursor.getString(nameColumnIndex);
                groupNames.put(id, groupName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupNames;
    }

    /**
     * Asks StringsUtils for a map key built with 9 and, when that gives null, with 8. The result
     * is null only when both calls give null.
     */
    public String getWhatsappKey(String number) {
        String key = StringsUtils.getPhoneNumberMapKey(number, 9);
        if (key != null) {
            return key;
        }
        key = StringsUtils.getPhoneNumberMapKey(number, 8);

        return key;
    }

    /**
     * Returns the contact's formatted postal addresses with labels. A type above zero takes the
     * platform label for that code, and zero or below takes the row's LABEL text. Empty addresses
     * and repeats of an earlier address string are skipped. An empty result gives null, and a
     * failure is printed.
     */
    public ArrayList<ContactAddress> getContactAddresses(long contactId, ContentResolver contentResolver, Resources resources) {
        Cursor cursor = null;
        ArrayList<ContactAddress> addresses = new ArrayList<>();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String where = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

        String mimetype = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        String[] whereParams = new String[]{String.valueOf(contactId), mimetype};

        String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.LABEL};
        try {
            cursor = contentResolver.query(uri, projection, where, whereParams, null);
            int valueIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
            int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
            while (cursor.moveToNext()) {
                String value = cursor.getString(valueIndex);
                int type = cursor.getInt(typeIndex);
                if (value == null || value.isEmpty()) continue;
                String labelString = type > 0 ? ContactsContract.CommonDataKinds.Im.getTypeLabel(resources, type, "Undefined").toString() : cursor.getString(labelIndex);
                boolean shouldAddAddress = true;
                for (ContactAddress contactAddress : addresses) {
                    if (contactAddress.getAddress().equals(value)) {
                        shouldAddAddress = false;
                    }
                }
                if (shouldAddAddress) {
                    ContactAddress address = new ContactAddress(value, labelString, type);
                    addresses.add(address);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (addresses.isEmpty()) {
            return null;
        }

        return addresses;
    }

    /**
     * Returns the contact's phone numbers, keeping only the first row among those whose numbers
     * normalize to the same string. The label text comes from CallLogLogic. A null cursor, or no
     * rows, give null.
     */
    public ArrayList<ContactPhone> getContactPhones(Context context, long contactId) {
        Cursor cursor = null;
        ArrayList<ContactPhone> phones = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY};
        cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        if (cursor == null) {
            return null;
        }
        int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
        int isDefaultIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY);
        HashSet<String> numberSet = new HashSet<>();
        while (cursor.moveToNext()) {
            String number = cursor.getString(numberIndex);
            int phoneType = cursor.getInt(typeIndex);
            // IS_SUPER_PRIMARY is 1 on the number chosen as the default for the whole contact,
            // which is the flag setPhoneDefaultValue writes and getDialingPhoneNumber reads.
            int isDefaultNumber = cursor.getInt(isDefaultIndex);
            String normalizedNumber = StringsUtils.normalizePhoneNumber(number);
            if (numberSet.contains(normalizedNumber)) continue;
            numberSet.add(normalizedNumber);
            String label = cursor.getString(labelIndex);
            String phoneTypeString = CallLogLogic.getInstance().getPhoneTypeString(context, phoneType, label);
            ContactPhone phone = new ContactPhone(number, phoneTypeString, phoneType, isDefaultNumber);
            phones.add(phone);
        }
        cursor.close();
        if (phones.isEmpty()) {
            return null;
        }

        return phones;
    }

    /**
     * Reads the contact's structured name parts from the first StructuredName row only. It returns
     * null when the cursor is null or there is no such row. It uses the application context's
     * resolver rather than one passed in.
     */
    public ContactName getContactStructuredNameFormId(long contactId) {
        String[] projection = {
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX};
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
        String[] whereParams = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(contactId)};
        Cursor cursor = SimplerApplication.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, whereParams, null);
        ContactName name = null;
        if (cursor == null) {
            return null;
        }
        int prefixIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
        int givenNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        int middleNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
        int familyNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
        int suffixIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
        if (cursor.moveToFirst()) {
            String prefix = cursor.getString(prefixIndex);
            String givenName = cursor.getString(givenNameIndex);
            String middleName = cursor.getString(middleNameIndex);
            String familyName = cursor.getString(familyNameIndex);
            String suffix = cursor.getString(suffixIndex);
            name = new ContactName(prefix, givenName, middleName, familyName, suffix);
        }
        cursor.close();
        return name;
    }

    /**
     * Returns the number of rows in the same QueryLogic cursor that createContactsMap reads, or 0
     * when the cursor is null, empty or throws.
     */
    public int getAllContactsCount(Context context) {
        Cursor cursor = null;
        try {
            cursor = QueryLogic.getInstance().getAllContactsMapCursor(context);
            if (cursor != null && cursor.getCount() != 0) {
                int contactCount = cursor.getCount();
                return contactCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;

    }

    public HashMap<String, String> getWhatsappMapForContact(Context context, long id_user21) {
        HashMap<String, String> result = new HashMap<>();
        Cursor cursor = null;
        if (! PermissionUtils.hasContactsPermissions(context)) {
            return result;
        }
        try {
            String key_user = "data1";
            String key_id = "contact_id";
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String cols[] = {"_id", key_user};
            String where = String.format("%s LIKE ? AND %s = ?" , key_user, key_id);

            // The leading % lets LIKE match any value that ends with the suffix.
            String startString = "%" + "@s.whatsapp.net";

            String whereVals[] = {startString, String.valueOf(id_user21)};
            cursor = context.getContentResolver().query(uri, cols, where, whereVals, null);
            if (cursor != null && cursor.getCount() > 0) {
                String key, val;
                String values[];
                cursor.moveToFirst();

                do {

                    key = cursor.getString(0);
                    val = cursor.getString(1);
                    values = val.split("\u0040s.whatsapp.net");
                    if (values.length == 1) {
                        // The map key is built from the full value, while the stored value is the
                        // part before the suffix. The row id that was read into key above is
                        // overwritten here.
                        String cleanValue = getWhatsappKey(val);
                        key = values[0];
                        if (! (cleanValue == null || key == null)) {
                            result.put(cleanValue, key);
                        }
                    }

                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns zero both when the set was never created and when it is empty.
     */
    public int getCheckedContactsCount() {
        if (checkedContactsMap != null) {
            return checkedContactsMap.size();
        }
        return 0;
    }

    public void initCheckedMap() {
        checkedContactsMap = new HashMap();
    }

    public boolean isContactChecked(long contactId) {
        return checkedContactsMap != null && checkedContactsMap.containsKey(contactId);
    }

    /**
     * Replaces any earlier selection with exactly the given ids. Duplicates in the list collapse
     * into one entry.
     */
    public void checkAllContacts(ArrayList<Long> ids) {
        initCheckedMap();
        for (Long contactId : ids) {
            checkedContactsMap.put(contactId, contactId);
        }
    }

    /**
     * Toggles one id and returns the new count. Checking 5 in {3} gives {3, 5} and returns 2;
     * checking 5 again returns 1. The set must already exist through initCheckedMap or
     * checkAllContacts; while it is null, this call throws NullPointerException.
     */
    public int checkContact(long contactId) {
        if (checkedContactsMap.containsKey(contactId)) {
            checkedContactsMap.remove(contactId);
        } else {
            checkedContactsMap.put(contactId, contactId);
        }
        return getCheckedContactsCount();
    }

    /**
     * Returns a new list of the checked ids in HashMap order, which is empty when nothing is
     * checked. Changing the list does not change the selection.
     */
    public ArrayList<Long> getCheckContactsIds() {
        ArrayList<Long> ids = new ArrayList<>();
        if (checkedContactsMap == null || checkedContactsMap.isEmpty()) return ids;
        ids.addAll(checkedContactsMap.keySet());
        return ids;
    }

    public void deleteCheckedMap() {
        checkedContactsMap = null;
    }

    /**
     * Picks the numbers to offer when dialing a contact. It returns null when there are none and
     * the single number when there is one. When one number is marked as default, it returns only
     * the first such number; otherwise it returns all of them. For A, B (default), C, the loop
     * adds A, then reaches B, clears the list and returns just B.
     */
    public ArrayList<ContactPhone> getDialingPhoneNumber(Context context, long contactId) {
        ArrayList<ContactPhone> phones = getContactPhones(context, contactId);
        ArrayList<ContactPhone> returnPhones = new ArrayList<>();
        if (phones == null || phones.isEmpty()) {
            return null;
        }
        if (phones.size() == 1) {
            return phones;
        }
        for (ContactPhone phone : phones) {
            if (phone.isDefault()) {
                returnPhones.clear();
                returnPhones.add(phone);
                return returnPhones;
            }
            returnPhones.add(phone);
        }


        return returnPhones;
    }

    /**
     * Shows a chooser that lists each phone's number and type. A tap dismisses the dialog and
     * places the call. When the dialog reports the default choice, the number is marked
     * super-primary for this contact, so getDialingPhoneNumber returns it alone next time. The
     * phase string is only sent to analytics.
     */
    public void handleMultiplePhonesClick(final Context context, final long contactId, ArrayList<ContactPhone> phones, String phase) {
        AnalyticsUtils.dialingEvent(context, phase);
        ArrayList<DialogListViewItem> dialogListViewItems = new ArrayList<>();
        for (ContactPhone phone2 : phones) {
            DialogListViewItem dialogListViewItem = new DialogListViewItem(phone2.getNumber(), phone2.getType());
            dialogListViewItems.add(dialogListViewItem);
        }

        DialogListView phonesDialogListView = new DialogListView(context, context.getString(R.string.choose_number), dialogListViewItems, true);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(phonesDialogListView).create();
        phonesDialogListView.setOnDialogItemClickListener(new DialogListView.OnDialogItemClickListener() {
            @Override
            public void onItemClick(String number, boolean isDefault) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_CALL);
                // Uri.encode escapes characters such as # and * that would otherwise be read as
                // URI syntax.
                intent.setData(Uri.parse("tel:" + Uri.encode(number)));
                try {
                    // ACTION_CALL needs the CALL_PHONE permission. A refusal, or having no
                    // activity to handle the intent, throws here and is printed. The default is
                    // still saved below.
                    context.startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (isDefault) {
                    ContactsLogic.getInstance().setPhoneDefaultValue(contactId, number, true, context.getContentResolver());
                }
            }
        });
        dialog.show();
    }


    /**
     * Fills every detail section of the contact with one query per section, setting null for
     * sections with no data, and then sets company and title. A null contact is ignored;
     * getContactFromDataBaseById relies on this when the id is not found.
     */
    public void addAllDetailsToContact(Context context, Contact contact) {
        if (contact == null) {
            return;
        }
        long id = contact.getId();
        ContentResolver contentResolver = context.getContentResolver();
        Resources resources = context.getResources();
        contact.setPhones(getContactPhones(context, id));
        contact.setEmails(getContactEmails(id, contentResolver));
        contact.setIm(getContactIms(id, contentResolver, resources));
        contact.setWebsites(getContactWebsites(id, contentResolver));
        contact.setAddresses(getContactAddresses(id, contentResolver, resources));
        contact.setEvents(getContactEvents(id, contentResolver));
        contact.setGroups(getContactGroups(id, contentResolver));
        contact.setNotes(getContactNotes(id, contentResolver));

        setContactOrganizationDetails(contact, contentResolver);
    }

    /**
     * Sets company and job title from the contact's first organization row. With no row, both keep
     * their current values. A null cursor is reported to Crashlytics as a non-fatal exception that
     * names this method, instead of throwing.
     */
    private void setContactOrganizationDetails(Contact contact, ContentResolver contentResolver) {
        String selection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        long contactId = contact.getId();

        String [] projection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE};
        String [] selectionArgs = {String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            int companyIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            int titleIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            if (cursor.moveToFirst()) {
                String company = cursor.getString(companyIndex);
                String title = cursor.getString(titleIndex);

                contact.setCompany(company);
                contact.setJobTitle(title);
            }
            cursor.close();
        } else {
            String message = String.format("Exception: %s, %s() -> %s", getSimplerName(), "setContactOrganizationDetails", "cursor == null");
            FirebaseCrashlytics.getInstance().recordException(new Throwable(message));
        }
    }

    /**
     * Fills company and title for many contacts with a single query over every organization row,
     * instead of one query per contact. Rows for contacts missing from the map are ignored, and a
     * contact with several rows ends up with the last one read. A null cursor leaves the map
     * unchanged.
     */
    public void addContactsOrganizationDetails(LinkedHashMap<Long, Contact> contactsMap, ContentResolver contentResolver) {
        String selection = ContactsContract.Data.MIMETYPE + " = ?";

        String [] projection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE};
        String [] selectionArgs = {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int companyIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            int titleIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);

            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(contactIdIndex);
                if (contactsMap.containsKey(contactId)) {
                    Contact contact = contactsMap.get(contactId);
                    String company = cursor.getString(companyIndex);
                    String title = cursor.getString(titleIndex);

                    contact.setCompany(company);
                    contact.setJobTitle(title);
                }
            }
            cursor.close();
        }
    }

    /**
     * insert contact to database
     *
     *
     * @param contentResolver contact resolver
     * @param contact new contact
     * @param contactAccount contact account
     * @param image contact picture
     * @return if insert to database success return true else return false
     */
    public boolean insertContactToDatabase(ContentResolver contentResolver, Contact contact, ContactAccount contactAccount, Bitmap image) {
        // The raw contact insert must stay at index 0, because every data row below uses
        // withValueBackReference with index 0 to take the raw contact id that this first operation
        // produces.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // account
        if (contactAccount != null) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, contactAccount.getPackageName())
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, contactAccount.getName())
                    .build());
        } else {
            // A null account type and name create a raw contact that is not tied to any sync
            // account.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
        }

        // contact name
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getDisplayName())
                .build());

        // contact company
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

                //contact company
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getCompany())

                //contact job title
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getJobTitle())

                //organization type
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, "0")

                .build());

        //contact phones
        if (contact.hasPhones()) {
            // Phones are added only when hasPhones is true. The type written is each phone's
            // database type code, not its label.
            ArrayList<ContactPhone> phones = contact.getPhones();
            for (ContactPhone phone : phones) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getDatabaseType())
                        .build());
            }
        }

        //contact emails
        if (contact.hasEmails()) {
            ArrayList<ContactEmail> emails = contact.getEmails();
            for (ContactEmail email : emails) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email.getEmailAddress())
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.getDatabaseType())
                        .build());
            }
        }

        //contact events
        if (contact.hasEvents()) {
            // START_DATE receives the stored form that createContactEvent keeps, not the display
            // date, so an event read through getContactEvents is written back unchanged.
            ArrayList<ContactEvent> events = contact.getEvents();
            for (ContactEvent event : events) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, event.getDatabaseValue())
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, event.getType())
                        .build());
            }
        }

        //contact picture
        if (image != null) {
            // PNG is lossless, so the quality value of 100 is ignored, and the full bytes are
            // stored in the Photo row.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray())
                    .build());
        }

        //contact IMs
        if (contact.getIm() != null) {
            // IMs, websites, addresses and notes are added whenever the field is non-null. The
            // readers above return null rather than empty lists, so a contact built from them adds
            // nothing for a missing section.
            ArrayList<ContactIm> ims = contact.getIm();
            for (ContactIm im : ims) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getValue())
                        .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.getDatabaseType())
                        .build());
            }
        }

        //contact websites
        if (contact.getWebsites() != null) {
            ArrayList<String> websites = contact.getWebsites();

            for (String site : websites) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.DATA, site)
                        .build());
            }
        }

        //contact addresses
        if (contact.getAddresses() != null) {
            ArrayList<ContactAddress> addresses = contact.getAddresses();

            for (ContactAddress address : addresses) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.getAddress())
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, address.getDatabaseType())
                        .build());
            }
        }

        //contact notes
        if (contact.getNotes() != null) {
            String note = contact.getNotes();

            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
                    .build());
        }

        // insert to database, then star the new raw contact if the contact is a favorite
        ContentProviderResult[] result;
        try {
            // Applies all inserts in one call. Any failure here, or in the starring batch, is
            // printed and the method returns false, even when the contact itself was already
            // inserted.
            result = contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
            if (contact.isFavorite()) {
                // result[0] is the raw contact insert, because the raw contact operation is always
                // added first.
                Uri rawContactUri = result[0].uri;
                // For a result uri ending in "/123", the text after the last slash is "123", which
                // parses to 123.
                int rawContactId = Integer.parseInt(rawContactUri.toString().substring(rawContactUri.toString().lastIndexOf("/") + 1, rawContactUri.toString().length()));
                ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
                // Starring needs a second batch because the raw contact id is only known after the
                // first batch returns.
                contentProviderOperations.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(rawContactId)})
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.STARRED, 1)
                        .build());
                contentResolver.applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * getPackageInfo throws when the package is not installed, and that exception becomes false.
     */
    public boolean isWhatsappInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.whatsapp", 0);
            return (info != null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds the number maps synchronously on the calling thread before sending the local
     * broadcast, so receivers that read the maps get the new data.
     */
    public void broadcastPhoneMapChanged(Context context) {
        loadNumberToIdMap(context);
        Intent intent = new Intent("simpler_call_log_receiver");
        intent.putExtra("receiver_arg_contacts_change", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Rebuilds the phone number maps, keyed by StringsUtils.getPhoneNumberMapKey, to the contact id
     * and name. They stay null until the first successful read.
     */
    private void loadNumberToIdMap(Context context) {
        // The maps are filled in locals and published only after the whole cursor is read, so a
        // failure partway through leaves the previous maps in place.
        HashMap<String, Long> ids = new HashMap<>();
        HashMap<String, String> names = new HashMap<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            while (cursor.moveToNext()) {
                // When several rows give the same key, the later row overwrites the earlier one,
                // so a number shared by two contacts resolves to the last one read.
                String key = StringsUtils.getPhoneNumberMapKey(cursor.getString(1));
                ids.put(key, cursor.getLong(0));
                names.put(key, cursor.getString(2));
            }
            // The name map is published before the id map. Both fields are volatile, so a reader
            // that sees a non-null id map also sees the names written with it.
            numberToNameMap = names;
            numberToIdMap = ids;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lets callers check that loadNumberToIdMap has run before calling the two lookups, which read
     * the maps without a null check.
     */
    public boolean isNumberToIdMapNull() {
        return numberToIdMap == null;
    }

    // -1 when no contact has this number
    public long getContactIdFromNumberKey(String numberKey) {
        Long id = numberToIdMap.get(numberKey);
        return id == null ? -1L : id;
    }

    // The contact's name, else the number, else "Private number" for a call without one
    public String getNameFromNumberKey(String phoneNumber, String numberKey, Context context) {
        String name = numberToNameMap.get(numberKey);
        if (name != null) {
            return name;
        }
        return phoneNumber == null || phoneNumber.isEmpty() ? context.getString(R.string.Private_number) : phoneNumber;
    }

    /**
     * Applies one batch and prints any failure. Callers get no result and carry on.
     */
    private void applyOperations(ContentResolver contentResolver, ArrayList<ContentProviderOperation> operations) {
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the given contacts, first handing them to BackupLogic when this app is not the
     * default dialer. A null context does nothing.
     */
    public void deleteContacts(Context context, ArrayList<Long> contactsIds) {
        if (context == null) {
            return;
        }

        // if this app isn't the dialer app, backup contacts before delete
        if (!PackageLogic.getInstance().isDialerApp()) {
            BackupLogic.getInstance().backThreadBackupContacts(context, 1, contactsIds);
        }

        // convert array list to array of long
        ArrayList<Long> idsArray = new ArrayList<>(contactsIds);
        Long[] deletedIds = idsArray.toArray(new Long[idsArray.size()]);

        // delete contacts
        deleteContactsById(context.getContentResolver(), deletedIds);
    }

    private void logDeletedIds(Long[] deletedIds) {
        String str = "";

        for (int i = 0; i < deletedIds.length; i++) {
            str += deletedIds[i].longValue();

            // A separator follows every id except the last, so {3, 7} builds "3, 7".
            if (i + 1 < deletedIds.length) {
                str += ", ";
            }
        }
    }

    /**
     * Deletes every raw contact under each given contact id. Null ids are skipped. A failed batch
     * is printed, and the remaining batches still run.
     */
    public void deleteContactsById(ContentResolver contentResolver, Long[] deletedIds) {
        logDeletedIds(deletedIds);

        // add all delete operations to array list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (Long contactId : deletedIds) {
            if (contactId != null) {
                operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)})
                        .build());
            }

            // execute operations every 300 delete
            if (operations.size() == 300) {
                // For 650 ids, this sends batches of 300 and 300, and after the loop a final batch
                // of 50. A null id adds no operation, so the count only grows with real deletes.
                applyOperations(contentResolver, operations);
                operations = new ArrayList<>();
            }
        }
        if (operations.size() > 0) {
            applyOperations(contentResolver, operations);
        }

        // clear last time that filters and merge ran
        FiltersLogic.getInstance().clearLastRunDate();
        MergeLogic.getInstance().clearLastRunDate();
    }

    /**
     * Returns true when the cursor QueryLogic builds for the contacts list, called with a null
     * second argument, has at least one row. A null cursor counts as no contacts.
     */
    public boolean hasContacts(Context context) {
        QueryLogic queryLogic = QueryLogic.getInstance();
        Cursor cursor = queryLogic.getContactsListFragmentCursor(context, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a contact id to the data version of its photo row, and is read by getPhotoVersion. The
     * constructor sets it from the saved file, and PhotosVersionTask replaces it whole.
     */
    private HashMap photoVersions;

    /**
     * Returns a new task on each call; running it is left to the caller.
     */
    public PhotosVersionTask getPhotosVersionTask() {
        return new PhotosVersionTask();
    }

    @NonNull
    public Object photosVersionTaskDoInBackground() {

        // This local map shadows the field. The field is only replaced when the task's
        // onPostExecute stores the return value.
        HashMap<Long,Integer> photoVersions = new HashMap<>();

        Cursor photoVersionCursor = null;

        Uri uri = ContactsContract.Data.CONTENT_URI;

        String[] projection = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA_VERSION};

        // The MIME type is written into the SQL text in quotes rather than bound as an argument,
        // so no selection arguments are passed.
        String where = String.format("%s='%s'", ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

        try {
            photoVersionCursor = SimplerApplication.getContext().getContentResolver().query(uri, projection, where, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
            while (photoVersionCursor.moveToNext()) {
                long id = photoVersionCursor.getLong(0);
                int version = photoVersionCursor.getInt(1);
                // A contact with more than one photo row keeps the version of the last row read in
                // sort-key order.
                photoVersions.put(id, version);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(photoVersionCursor != null)
            {
                photoVersionCursor.close();
            }
        }

        // An empty result is not written, so an empty or failed read keeps the last saved file.
        // The empty map is still returned, and it replaces the in-memory versions.
        if(!photoVersions.isEmpty()) {
            FilesUtils.savePhotosVersionsToFile(photoVersions);
        }

        return photoVersions;
    }

    /**
     * An inner, non-static class, so onPostExecute can replace the enclosing instance's
     * photoVersions. doInBackground only delegates to photosVersionTaskDoInBackground.
     */
    public class PhotosVersionTask extends SimplerTask {

        public PhotosVersionTask() {
            super(SimplerTaskType.PHOTOS_VERSIONS, SimplerTaskPriority.MEDIUM);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return ContactsLogic.this.photosVersionTaskDoInBackground();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            ContactsLogic.this.photoVersions = (HashMap)o;
        }
    }

    /**
     * Returns the version of the contact's photo, or -1 when none has been loaded for that id. The
     * long id boxes to Long, which matches the keys the task stores.
     */
    public int getPhotoVersion(long id_user)
    {
        if(photoVersions != null && photoVersions.containsKey(id_user))
        {
            return (Integer) photoVersions.get(id_user);
        }

        return -1;
    }

    @Override
    public void killLogic() {
        // Only the static reference is cleared. Objects that callers already hold keep working,
        // and the next getInstance builds a fresh instance that reloads photo versions from the
        // file.
        instance = null;
    }

    /**
     * Stars or unstars the contact on an AsyncTask worker thread and returns at once. Failures are
     * only printed.
     */
    public void startUpdateContactFavoriteRunnable(final Context context, final long contactId, final boolean favorite) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ContentResolver contentResolver = context.getContentResolver();
                int isFavorite = favorite ? 1 : 0;
                Logger.d("contact id = %s", contactId);
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI);
                builder.withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)});
                builder.withValue(ContactsContract.Contacts.STARRED, isFavorite);
                operations.add(builder.build());
                applyOperations(contentResolver, operations);

                return null;
            }
        }.execute();
    }

    // Stars or unstars the contact on the calling thread (UpdateContactFavoriteRunnable).
    public void backThreadUpdateContactFavorite(long contactId, boolean favorite) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)})
                .withValue(ContactsContract.Contacts.STARRED, favorite ? 1 : 0)
                .build());
        // Uses the application context's resolver, so no context argument is needed.
        applyOperations(SimplerApplication.getContext().getContentResolver(), operations);
    }

    /**
     * The contact with all its details, read again from the database, or null when it no longer
     * exists. The columns follow IContactsQuery.PROJECTION, as in createContactsMap.
     */
    public Contact getContactFromDataBaseById(long contactId, ContentResolver contentResolver, Resources resources) {
        // IContactsQuery supplies the uri and projection. Selecting by _ID yields at most one row.
        Cursor cursor = contentResolver.query(IContactsQuery.CONTENT_URI, IContactsQuery.PROJECTION,
                ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        if (cursor == null) {
            return null;
        }
        Contact contact = null;
        if (cursor.moveToFirst()) {
            contact = new Contact();
            contact.setId(cursor.getLong(0));
            contact.setLookupKey(cursor.getString(1));
            contact.setDisplayName(cursor.getString(2));
            contact.setHasStructuredName(cursor.getInt(3) == 40);
            contact.setHasPhones(cursor.getInt(4) == 1);
            contact.setTimesContacted(cursor.getInt(5));
            contact.setLastTimeContacted(cursor.getLong(6));
            contact.setFavorite(cursor.getInt(7) == 1);
            contact.setHasPhoto(cursor.getLong(8) != 0L);
        }
        cursor.close();
        // This runs even when no row was found; addAllDetailsToContact returns at once for null,
        // so the method then returns null.
        addAllDetailsToContact(SimplerApplication.getContext(), contact);
        return contact;
    }

    /**
     * Sets or clears the super-primary flag on the contact's phone rows whose stored number equals
     * the given number exactly. A number formatted differently from the stored text matches no row
     * and changes nothing.
     */
    public void setPhoneDefaultValue(long contactId, String number, boolean isDefault, ContentResolver contentResolver) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The contact id and the number are bound as arguments, while the MIME type is inlined as
        // a quoted literal.
        String where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +"='"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";

        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, new String[]{String.valueOf(contactId), number})
                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, isDefault ? 1 : 0)
                .build());
        try {
            // Only RemoteException and OperationApplicationException are caught; any other
            // exception reaches the caller.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

}
