/*
 * Shows one contact's details as a single scrolling list, filled from either of two sources. With
 * a contacts-provider URI, ten cursor loaders each query one kind of data row, a handler per
 * loader rewrites one entry of itemsByType, and the flat list is rebuilt once all ten have
 * delivered. With only a Contact object passed in the intent, ContactLoadTask builds the same map
 * in the background and swaps it in. The adapter turns each Item's itemType into a row layout, and
 * the header row wires the call, SMS, whatsapp and email quick actions. Calling, blocking,
 * favourites, sharing and deleting go through the logic singletons.
 */
package com.milavio.ui.activities;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.milavio.R;
import com.milavio.data.DialogListViewItem;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactGroup;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.contactinfo.Address;
import com.milavio.data.contactinfo.Basic;
import com.milavio.data.contactinfo.Email;
import com.milavio.data.contactinfo.Event;
import com.milavio.data.contactinfo.Group;
import com.milavio.data.contactinfo.Headline;
import com.milavio.data.contactinfo.Im;
import com.milavio.data.contactinfo.Item;
import com.milavio.data.contactinfo.Note;
import com.milavio.data.contactinfo.Phone;
import com.milavio.data.contactinfo.Website;
import com.milavio.events.LoginEvent;
import com.milavio.logic.BlockLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.ui.views.ContactDetailsQuickAction;
import com.milavio.ui.views.DialogListView;
import com.milavio.ui.views.TextWithSubtitleView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialerUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity that loads, renders and acts on a single contact; it receives its own loader callbacks,
 * so every QUERY_ID below doubles as a loader id.
 */
public class ContactDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent extra holding a serialized Contact; onCreate uses it only if it really is a Contact
     * instance.
     */
    public static final String ARG_CONTACT_OBJECT = "arg_contact_object";
    public static final String ARG_CONTACT_ID = "arg_contact_id";
    public static final String ARG_FROM_MERGE_SCREEN = "arg_from_merge_screen";
    public static final String ARG_FROM_GROUPS_SCREEN = "arg_from_groups_screen";
    /**
     * Offline source of the details, used when contactUri is null; the avatar and several
     * fallbacks also read it.
     */
    private Contact contact;
    /**
     * Lookup key from the basic loader; it stays null until that loader delivers, and shareContact
     * does nothing while it is null.
     */
    private String lookupKey;
    /**
     * Provider URI of the contact; when non-null the loaders drive the screen and quick actions
     * may be shown.
     */
    private Uri contactUri;
    /**
     * Number remembered across a phone permission request (code 202) so it can be dialed once the
     * grant arrives.
     */
    private String pendingNumber;
    private boolean pendingBlock;
    private boolean isFavorite;
    /**
     * False when opened from the merge screen; bound rows then disable clicks and hide the
     * default-number marker.
     */
    private boolean isInteractive;
    /**
     * True only when not from the merge screen and contactUri is set; it hides the quick actions
     * and empties the options menu.
     */
    private boolean showQuickActions;
    /**
     * Maps an item type (0 basic, 1 phones, 2 emails, 3 addresses, 4 events, 5 websites, 6 IMs, 7
     * groups, 8 notes) to its list of Items; a type with nothing to show is removed rather than
     * kept empty.
     */
    private HashMap itemsByType;
    /**
     * Flat list the adapter shows, rebuilt from itemsByType by buildItems; positions in it are
     * what the view holders use to look items up.
     */
    private ArrayList items;
    private RecyclerView recyclerView;
    private ContactDetailsQuickAction smsQuickAction;
    private ContactDetailsQuickAction callQuickAction;
    private ContactDetailsQuickAction whatsappQuickAction;
    private ContactDetailsQuickAction emailQuickAction;
    /**
     * Group row id to group title for every group on the device, loaded once in onCreate and used
     * to name membership rows.
     */
    private HashMap groupNames;
    /**
     * Phone numbers of this contact that have a key in whatsappMap; the whatsapp quick action uses
     * the first one and enables only when the list is non-empty.
     */
    private ArrayList whatsappNumbers;
    /**
     * Key-to-id map for this contact returned by ContactsLogic, refreshed on every phone cursor
     * delivery.
     */
    private HashMap whatsappMap;
    /**
     * Counts loader deliveries since the last restart; at ten the list is rebuilt and the count
     * goes back to zero.
     */
    private int loaderCount;
    private ItemAdapter adapter;

    /**
     * Column layout for the contact row itself; each index constant must match the position of its
     * column in PROJECTION.
     */
    public interface BasicDetailQuery {
        int ID = 0;
        int DISPLAY_NAME = 1;
        int STARRED = 2;
        int LOOKUP_KEY = 3;
        int QUERY_ID = 1;
        /**
         * Order matters: ID, DISPLAY_NAME, STARRED and LOOKUP_KEY read columns 0 to 3 of this
         * array.
         */
        String[] PROJECTION = {"_id", "display_name", "starred", "lookup"};
    }

    /**
     * Postal address rows of the contact's data directory: data1 is the formatted address, data2
     * the type and data3 the custom label.
     */
    public interface AddressQuery {
        int ID = 0;
        int ADDRESS = 1;
        int TYPE = 2;
        int LABEL = 3;
        int QUERY_ID = 2;
        /**
         * Each SELECTION filters the contact's data rows by MIME type, so one loader sees only one
         * kind of detail.
         */
        String SELECTION = "mimetype='vnd.android.cursor.item/postal-address_v2'";
        String[] PROJECTION = {"_id", "data1", "data2", "data3"};
    }

    public interface OrganizationQuery {
        int ID = 0;
        int COMPANY = 1;
        int TITLE = 2;
        int QUERY_ID = 3;
        String SELECTION = "mimetype='vnd.android.cursor.item/organization'";
        String[] PROJECTION = {"_id", "data1", "data4"};
    }

    /**
     * Phone rows: number, type, custom label and the super-primary flag, sorted so the default
     * number comes first.
     */
    public interface PhonesQuery {
        int ID = 0;
        int NUMBER = 1;
        int TYPE = 2;
        int LABEL = 3;
        int IS_SUPER_PRIMARY = 4;
        int QUERY_ID = 4;
        String SELECTION = "mimetype='vnd.android.cursor.item/phone_v2'";
        /**
         * Sorting super-primary first puts the default number at index 0, which the call quick
         * action uses when asking for permission.
         */
        String SORT = "is_super_primary DESC";
        String[] PROJECTION = {"_id", "data1", "data2", "data3", "is_super_primary"};
    }

    public interface EmailsQuery {
        int ID = 0;
        int ADDRESS = 1;
        int TYPE = 2;
        int LABEL = 3;
        int QUERY_ID = 5;
        String SELECTION = "mimetype='vnd.android.cursor.item/email_v2'";
        /**
         * The trailing is_super_primary column is fetched, but no index constant reads it.
         */
        String[] PROJECTION = {"_id", "data1", "data2", "data3", "is_super_primary"};
    }

    public interface EventsQuery {
        int ID = 0;
        int START_DATE = 1;
        int TYPE = 2;
        int LABEL = 3;
        int QUERY_ID = 6;
        String SELECTION = "mimetype='vnd.android.cursor.item/contact_event'";
        String[] PROJECTION = {"_id", "data1", "data2", "data3", "is_super_primary"};
    }

    /**
     * Group membership rows; data1 holds the group row id, which is resolved to a title through
     * groupNames.
     */
    public interface GroupsQuery {
        int ID = 0;
        int GROUP_ROW_ID = 1;
        int QUERY_ID = 7;
        String SELECTION = "mimetype='vnd.android.cursor.item/group_membership'";
        String[] PROJECTION = {"_id", "data1"};
    }

    /**
     * IM rows: data1 is the handle, data5 the protocol and data6 the custom protocol name.
     */
    public interface ImQuery {
        int ID = 0;
        int DATA = 1;
        int PROTOCOL = 2;
        int CUSTOM_PROTOCOL = 3;
        int QUERY_ID = 8;
        String SELECTION = "mimetype='vnd.android.cursor.item/im'";
        /**
         * Index constants DATA, PROTOCOL and CUSTOM_PROTOCOL refer to positions 1 to 3 of this
         * projection, not to the data column numbers.
         */
        String[] PROJECTION = {"_id", "data1", "data5", "data6"};
    }

    public interface WebsitesQuery {
        int ID = 0;
        int URL = 1;
        int QUERY_ID = 9;
        String SELECTION = "mimetype='vnd.android.cursor.item/website'";
        String[] PROJECTION = {"_id", "data1"};
    }

    public interface NotesQuery {
        int ID = 0;
        int NOTE = 1;
        int QUERY_ID = 10;
        String SELECTION = "mimetype='vnd.android.cursor.item/note'";
        String[] PROJECTION = {"_id", "data1"};
    }

    /**
     * Puts the number on the system clipboard as plain text and confirms it with a toast built
     * from the S_copied format string.
     */
    private void copyToClipboard(String number) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(this.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Dialbook", number);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(ContactDetailsActivity.this, String.format(this.getString(R.string.S_copied),
                number), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads every group on the device, ordered by title, into an id-to-title map; on any query
     * error it logs and returns what was read so far, possibly an empty map.
     */
    private HashMap loadGroupNames() {
        HashMap groups = new HashMap();
        ContentResolver cr = getContentResolver();
        String[] projection = {
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE
        };

        Cursor cursor = null;

        try {
            cursor = cr.query(ContactsContract.Groups.CONTENT_URI, projection,
                    null, null, ContactsContract.Groups.TITLE);

            int idCursorIndex = cursor.getColumnIndex(ContactsContract.Groups._ID);
            int titleCursorIndex = cursor.getColumnIndex(ContactsContract.Groups.TITLE);

            // Later rows with the same id would overwrite earlier ones; ids are unique row ids, so
            // each group appears once.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idCursorIndex);
                String title = cursor.getString(titleCursorIndex);
                groups.put(id, title);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on both the success and failure paths.
            if (cursor != null) cursor.close();
        }

        return groups;
    }

    /**
     * Appends all items of one type, preceded by a divider item (type 10) unless it is the header
     * type 0; a type missing from the map adds nothing, not even a divider.
     */
    private void addItemsOfType(ArrayList list, int type) {
        if (itemsByType.containsKey(type)) {
            // No divider above the header, so the list always starts with the Basic row.
            if (type != 0)
                list.add(new Item(10));
            ArrayList typeItems = (ArrayList) itemsByType.get(type);
            list.addAll(typeItems);
        }
    }

    /**
     * Flattens itemsByType in the fixed order 0 to 8; e.g. a contact with two phones and a note
     * yields [Basic, divider, phone, phone, divider, note].
     */
    private ArrayList buildItems() {
        ArrayList list = new ArrayList();
        addItemsOfType(list, 0);
        addItemsOfType(list, 1);
        addItemsOfType(list, 2);
        addItemsOfType(list, 3);
        addItemsOfType(list, 4);
        addItemsOfType(list, 5);
        addItemsOfType(list, 6);
        addItemsOfType(list, 7);
        addItemsOfType(list, 8);

        // The block-caller row (type 11), with its own divider, is added only for the dialer
        // build, a provider-backed contact, and when this app is the default dialer.
        if (PackageLogic.getInstance().isDialerApp() && contactUri != null
                && DialerUtils.INSTANCE.isDefaultDialer(this, getPackageName())) {
            list.add(new Item(10));
            list.add(new Item(11));
        }

        return list;
    }

    /**
     * Sets the header's organization text from the first organization row; no row, or a cursor
     * that cannot move to the first row, clears it to null.
     */
    private void handleOrganizationCursor(Cursor cursor) {
        ArrayList list = (ArrayList) itemsByType.get(0);
        Basic headline = (Basic) list.get(0);

        // Requires setBasicItem to have run, since the header Basic object is fetched from
        // itemsByType before this check.
        if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            headline.organization = null;
            return;
        }

        String company = cursor.getString(OrganizationQuery.COMPANY);
        String title = cursor.getString(OrganizationQuery.TITLE);
        // joinNonEmpty puts its second argument first, so company C and title T show as "T\nC";
        // with only one present, that one alone.
        headline.organization = joinNonEmpty(company, title);
    }

    /**
     * Builds group items from membership rows, skipping ids with no known title and names already
     * seen regardless of case; nothing left removes type 7.
     */
    private void handleGroupCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(7);
            return;
        }

        ArrayList list = new ArrayList();
        HashSet hashSet = new HashSet();
        // The default system group is never shown
        hashSet.add("my contacts");

        if (cursor.moveToFirst()) {
            do {
                long groupId = cursor.getLong(GroupsQuery.GROUP_ROW_ID);
                // groupNames keys are Long values from getLong, so this lookup boxes the same way
                // and matches.
                String groupName = (String) groupNames.get(groupId);

                // Comparison is case-insensitive: "Friends" and "friends" produce one item, named
                // by whichever row came first.
                if (groupName != null && !hashSet.contains(groupName.toLowerCase())) {
                    hashSet.add(groupName.toLowerCase());
                    Group item = new Group(groupName);
                    list.add(item);
                }

            } while (cursor.moveToNext());
        }

        if (!list.isEmpty()) itemsByType.put(7, list);
        else itemsByType.remove(7);
    }

    /**
     * Fills the header name, lookup key and starred state from the contact row; an empty or null
     * cursor leaves them unchanged instead of clearing them.
     */
    private void handleBasicCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0)
            return;

        // At most one row is expected for the contact URI, so only the first is read.
        cursor.moveToFirst();
        String displayName = cursor.getString(BasicDetailQuery.DISPLAY_NAME);
        ArrayList list = (ArrayList) itemsByType.get(0);
        Basic headline = (Basic) list.get(0);
        headline.displayName = displayName;
        // The lookup key is stored for shareContact; the star state is applied by
        // invalidateOptionsMenu, which re-runs onCreateOptionsMenu.
        lookupKey = cursor.getString(BasicDetailQuery.LOOKUP_KEY);
        isFavorite = cursor.getInt(BasicDetailQuery.STARRED) == 1;
        invalidateOptionsMenu();
    }

    /**
     * Converts email rows to Email items, dropping null addresses and repeats that differ only by
     * case; an empty result removes type 2.
     */
    private void handleEmailCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(2);
            return;
        }

        ArrayList list = new ArrayList();
        ArrayList addresses = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                String data = cursor.getString(EmailsQuery.ADDRESS);
                if (data != null) {
                    String lowercase = data.toLowerCase();
                    // The lowercase copy is kept for de-duplication, but the item shows the
                    // address as stored.
                    if (!addresses.contains(lowercase)) {
                        addresses.add(lowercase);
                        int type = cursor.getInt(EmailsQuery.TYPE);
                        String label = cursor.getString(EmailsQuery.LABEL);
                        // A positive type gets the system label for that type; type 0 keeps the
                        // custom label from data3.
                        if (type > 0)
                            label = ContactsContract.CommonDataKinds.Email.getTypeLabel(this.getResources(), type, "").toString();
                        list.add(new Email(data, label));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (!list.isEmpty())
            itemsByType.put(2, list);
        else itemsByType.remove(2);
    }

    /**
     * Resolves the contact's row id: through the lookup URI when possible, else by parsing the
     * URI's last segment, else from the Contact object; -1 is returned when nothing works.
     */
    private long getContactId() {
        if (contactUri != null) {
            // lookupContact turns a lookup-style URI into a current content URI; the local shadows
            // the field, which is why the field is named through the outer instance.
            Uri contactUri = ContactsContract.Contacts.lookupContact(getContentResolver(),
                    ContactDetailsActivity.this.contactUri);

            if (contactUri != null)
                return ContentUris.parseId(contactUri);

            // Used when lookupContact returns null; parseId throws when the last segment is not
            // numeric, which lands on the fallback value.
            try {
                return ContentUris.parseId(ContactDetailsActivity.this.contactUri);
            } catch (Exception e) {
                return -1;
            }
        } else if (contact != null) {
            return contact.getId();
        }

        return -1;
    }

    /**
     * Reads the display name from the provider, or from the Contact object; it starts as a single
     * space so a blank or missing name still gives the header non-empty text.
     */
    private String getDisplayName() {
        String name = " ";

        if (contactUri != null) {
            Cursor contactCursor = null;
            String[] projection = {ContactsContract.Contacts.DISPLAY_NAME};

            try {
                contactCursor = getContentResolver().query(contactUri, projection, null, null, null);

                // Only the first row's display name is used; a missing row keeps the single-space
                // default.
                if (contactCursor != null && contactCursor.moveToFirst())
                    name = contactCursor.getString(0);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (contactCursor != null) contactCursor.close();
            }
        } else if (contact != null) {
            String displayName = contact.getDisplayName();

            if (displayName != null && !displayName.isEmpty()) {
                name = displayName;
            }
        }

        return name;
    }

    /**
     * Converts event rows to Event items, dropping repeated start dates; type 1 reads Anniversary,
     * 3 Birthday, any other non-zero type Other, and 0 keeps the custom label.
     */
    private void handleEventCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(4);
            return;
        }

        ArrayList list = new ArrayList();
        ArrayList dates = new ArrayList();

        if (cursor.moveToFirst()) {
            do {
                String date = cursor.getString(EventsQuery.START_DATE);
                // De-duplication uses the raw stored date before it is reformatted for display.
                if (!dates.contains(date)) {
                    dates.add(date);
                    int type = cursor.getInt(EventsQuery.TYPE);
                    String label = cursor.getString(EventsQuery.LABEL);
                    // Type 0 is the custom type, so its label column is kept as written by the
                    // user.
                    if (type != 0) {
                        switch (type) {
                            case 1:
                                label = this.getString(R.string.Anniversary);
                                break;
                            case 3:
                                label = this.getString(R.string.Birthday);
                                break;
                            default:
                                label = this.getString(R.string.Other);
                                break;
                        }
                    }
                    // The stored date is formatted by StringsUtils.getEventString before it is
                    // shown.
                    date = StringsUtils.getEventString(date);
                    list.add(new Event(date, label));
                }
            } while (cursor.moveToNext());
        }

        if (!list.isEmpty())
            itemsByType.put(4, list);
        else
            itemsByType.remove(4);
    }

    /**
     * Converts IM rows to Im items, dropping repeated handles; a positive protocol maps to the
     * system protocol label, otherwise the custom protocol name is kept.
     */
    private void handleImCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(6);
            return;
        }

        ArrayList list = new ArrayList();
        ArrayList values = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                String data = cursor.getString(ImQuery.DATA);
                if (!values.contains(data)) {
                    values.add(data);
                    int type = cursor.getInt(ImQuery.PROTOCOL);
                    String label = cursor.getString(ImQuery.CUSTOM_PROTOCOL);
                    // Negative protocol values (custom) fall through to the custom-protocol column.
                    if (type >= 0) {
                        label = ContactsContract.CommonDataKinds.Im.getProtocolLabel(getResources(), type, "")
                                .toString();
                    }
                    list.add(new Im(data, label));
                }
            } while (cursor.moveToNext());
        }
        if (!list.isEmpty())
            itemsByType.put(6, list);
        else itemsByType.remove(6);
    }

    /**
     * Keeps each distinct non-empty note text; null, empty or repeated notes are skipped and no
     * note at all removes type 8.
     */
    private void handleNoteCursor(Cursor cursor) {

        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(8);
            return;
        }

        ArrayList list = new ArrayList();
        ArrayList notes = new ArrayList();

        if (cursor.moveToFirst()) {
            do {
                String noteString = cursor.getString(NotesQuery.NOTE);

                if (noteString != null && !noteString.isEmpty() &&
                        !notes.contains(noteString)) {
                    notes.add(noteString);
                    list.add(new Note(noteString));
                }

            } while (cursor.moveToNext());
        }

        if (!list.isEmpty())
            itemsByType.put(8, list);
        else itemsByType.remove(8);
    }

    /**
     * Converts phone rows to Phone items, de-duplicated by normalized number, and records which of
     * them have a key in whatsappMap.
     */
    private void handlePhoneCursor(Cursor cursor) {

        // The map and number list are reset before the empty check, so a contact whose phones were
        // deleted also loses its whatsapp state.
        whatsappMap = ContactsLogic.getInstance().getWhatsappMapForContact(this, getContactId());
        whatsappNumbers = new ArrayList();

        // The contact id is resolved through the provider above, so this handler does provider
        // work on every phone delivery.
        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(1);
            return;
        }

        HashSet numbers = new HashSet();
        ArrayList list = new ArrayList();

        if (cursor.moveToFirst()) {
            do {
                String number = cursor.getString(PhonesQuery.NUMBER);
                int type = cursor.getInt(PhonesQuery.TYPE);
                String label = cursor.getString(PhonesQuery.LABEL);
                int isDefault = cursor.getInt(PhonesQuery.IS_SUPER_PRIMARY);
                boolean primary = isDefault == 1;
                // Normalizing before de-duplication means two spellings of the same number produce
                // one row, shown with the first spelling seen.
                String normalized = StringsUtils.normalizePhoneNumber(number);

                if (!numbers.contains(normalized)) {
                    numbers.add(normalized);
                    // Positive types get the system label (e.g. Mobile); type 0 keeps the custom
                    // label from data3.
                    if (type > 0) {
                        label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.getResources(), type, "")
                                .toString();
                    }
                    list.add(new Phone(number, label, primary));

                    // A null key, or one absent from the map, leaves the number out of
                    // whatsappNumbers.
                    String whatsappKey = ContactsLogic.getInstance().getWhatsappKey(number);

                    if (whatsappKey != null && whatsappMap.containsKey(whatsappKey)) {
                        whatsappNumbers.add(number);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (!list.isEmpty())
            itemsByType.put(1, list);
        else
            itemsByType.remove(1);
    }

    /**
     * Joins two optional strings with the second on the first line; returns null when both are
     * null or empty.
     */
    @Nullable
    private String joinNonEmpty(String first, String second) {
        boolean secondFilled = second != null && !second.isEmpty();
        boolean firstFilled = first != null && !first.isEmpty();

        // Order is second then first: joinNonEmpty("C", "T") gives "T\nC".
        if (secondFilled && firstFilled) return String.format("%s\n%s", second, first);
        if (secondFilled) return second;
        if (firstFilled) return first;

        return null;
    }

    /**
     * Converts website rows to Website items, dropping exact repeats; an empty result removes type
     * 5.
     */
    private void handleWebsiteCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(5);
            return;
        }

        ArrayList list = new ArrayList();
        ArrayList urls = new ArrayList();

        if (cursor.moveToFirst()) {
            do {
                String urlString = cursor.getString(WebsitesQuery.URL);

                // Matching is exact, so URLs that differ only in case stay separate rows.
                if (!urls.contains(urlString)) {
                    urls.add(urlString);
                    list.add(new Website(urlString));
                }
            } while (cursor.moveToNext());
        }

        if (!list.isEmpty())
            itemsByType.put(5, list);
        else itemsByType.remove(5);
    }

    /**
     * Converts postal address rows to Address items, dropping exact repeats; a positive type is
     * replaced by the system postal type label.
     */
    private void handleAddressCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            itemsByType.remove(3);
            return;
        }

        ArrayList list = new ArrayList();
        ArrayList addresses = new ArrayList();

        if (cursor.moveToFirst()) {
            do {
                String address = cursor.getString(AddressQuery.ADDRESS);

                // De-duplication compares the formatted address text only, so the same address
                // under two types shows once with the first type.
                if (!addresses.contains(address)) {
                    addresses.add(address);
                    int type = cursor.getInt(AddressQuery.TYPE);
                    String label = cursor.getString(AddressQuery.LABEL);
                    // Type 0 keeps the custom label read from data3.
                    if (type > 0) {

                        Resources r = this.getResources();
                        CharSequence typeLabel =
                                ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(r, type, "");

                        label = typeLabel.toString();
                    }

                    list.add(new Address(address, label));
                }
            } while (cursor.moveToNext());
        }

        if (!list.isEmpty())
            itemsByType.put(3, list);
        else itemsByType.remove(3);
    }

    /**
     * Binds the header's call quick action, or hides it when quick actions are off.
     */
    private void setupCallAction(View view) {
        callQuickAction = (ContactDetailsQuickAction) view
                .findViewById(R.id.quick_call);

        // Returning early leaves callQuickAction assigned, so bindBasic can still call enableView
        // or disableView on the hidden view.
        if (!showQuickActions) {
            callQuickAction.setVisibility(View.GONE);
            return;
        }

        callQuickAction.setType(1);

        callQuickAction
                .setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                    @Override
                    public void onQuickActionClick() {
                        AnalyticsUtils.contactDetailsScreenUserAction(
                                ContactDetailsActivity.this,
                                "call_quick_action");

                        // Phones may still be loading or absent; the action then does nothing.
                        if (!itemsByType.containsKey(1))
                            return;

                        final ArrayList phones = (ArrayList) itemsByType
                                .get(1);

                        if (!phones.isEmpty()) {
                            // The contacts build always asks for phone permission first; the
                            // dialer build asks only when the permission is missing.
                            boolean needToAskForPermission = PackageLogic.getInstance().isContactsApp() ||
                                    (PackageLogic.getInstance().isDialerApp() &&
                                            !PermissionUtils.hasPhonePermissions(ContactDetailsActivity.this));

                            if (needToAskForPermission) {
                                // Phones are sorted default-first, so the remembered number is the
                                // default one or the first listed.
                                pendingNumber = ((Phone) phones.get(0)).number;
                                ActivityCompat.requestPermissions(ContactDetailsActivity.this, PermissionUtils.PERMISSIONS_PHONE,
                                        202);
                                return;
                            }

                            // Choice of number: one phone dials directly, otherwise the first
                            // primary phone, otherwise a chooser dialog.
                            if (phones.size() == 1) {
                                Phone phone = (Phone) phones.get(0);
                                String defaultPhone = phone.number;
                                dialNumber(defaultPhone, "contact_details_quick_action");
                                AnalyticsUtils.contactDetailsScreenUserAction(
                                        ContactDetailsActivity.this,
                                        "contact_details_quick_action"
                                );
                                return;
                            }

                            // Only the first primary phone is dialed even if several are marked
                            // primary.
                            for (Object p : phones) {
                                Phone phone = (Phone) p;
                                if (phone.primary) {
                                    String defaultPhone = phone.number;
                                    dialNumber(defaultPhone, "contact_details_quick_action");
                                    AnalyticsUtils.contactDetailsScreenUserAction(
                                            ContactDetailsActivity.this,
                                            "contact_details_quick_action"
                                    );
                                    return;
                                }
                            }

                            // The chooser lists every phone with its type label; DialogListView is
                            // built with true for its last argument, unlike the SMS and email
                            // choosers.
                            ContactDetailsActivity activity = ContactDetailsActivity.this;

                            ArrayList<DialogListViewItem> items = new ArrayList<>();
                            for (Object p : phones) {
                                Phone phone = (Phone) p;
                                items.add(new DialogListViewItem(phone.number,
                                        phone.type));
                            }

                            final DialogListView listView = new DialogListView(activity,
                                    ContactDetailsActivity.this.getString(R.string.choose_number),
                                    items, true);

                            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(listView).create();

                            // Every pick dials; only a pick reported as userClicked also stores
                            // that number as the contact's default.
                            listView.setOnDialogItemClickListener(new DialogListView.OnDialogItemClickListener() {
                                @Override
                                public void onItemClick(String number, boolean userClicked) {
                                    dialog.dismiss();
                                    dialNumber(number, "contact_details_quick_action");

                                    // Writing the default through ContactsLogic affects later
                                    // taps, where the primary loop will then find it.
                                    if (userClicked) {
                                        ContactsLogic.getInstance().setPhoneDefaultValue(
                                                ContactDetailsActivity.this.getContactId(),
                                                number, true, getContentResolver());
                                    }
                                }
                            });

                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Binds the whatsapp quick action, which opens a conversation for the first number found in
     * whatsappMap; it is hidden when the app is not installed.
     */
    private void setupWhatsappAction(View view) {
        whatsappQuickAction = (ContactDetailsQuickAction) view
                .findViewById(R.id.quick_whatsapp);

        if (!showQuickActions) {
            whatsappQuickAction.setVisibility(View.GONE);
            return;
        }

        whatsappQuickAction.setType(2);

        whatsappQuickAction
                .setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                    @Override
                    public void onQuickActionClick() {
                        AnalyticsUtils.contactDetailsScreenUserAction(
                                ContactDetailsActivity.this,
                                "whatsApp_quick_action");
                        // whatsappNumbers is filled by handlePhoneCursor; before that runs the
                        // field may be null.
                        if (!whatsappNumbers.isEmpty()) {
                            String whatsappKey = ContactsLogic.getInstance().getWhatsappKey((String) whatsappNumbers.get(0));

                            // The key is re-derived from the number and checked again, so a map
                            // refreshed since the list was built cannot yield a null id.
                            if (whatsappKey != null && whatsappMap.containsKey(whatsappKey)) {
                                String id = (String) whatsappMap.get(whatsappKey);
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                // The map value for the number's key is suffixed to form the "jid"
                                // extra that targets the conversation component.
                                intent.putExtra("jid", id + "@s.whatsapp.net");
                                intent.setPackage("com.whatsapp");

                                startActivitySafely(intent);
                            }
                        }
                    }
                });

        // Checked after the listener is set, so the action exists but stays hidden when the
        // package is absent.
        if (!ContactsLogic.getInstance().isWhatsappInstalled(this)) {
            whatsappQuickAction.setVisibility(View.GONE);
        }
    }

    /**
     * Starts an activity and reports success; any exception, such as no matching activity, is
     * logged and yields false.
     */
    private boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Blocks every phone of the contact, or unblocks them all when every one is already blocked;
     * does nothing for a contact without phones.
     */
    private void toggleBlock() {
        ArrayList phones = (ArrayList) itemsByType.get(1);

        if (phones == null || phones.isEmpty())
            return;


        BlockLogic blockLogic = BlockLogic.getInstance();

        // The contact counts as blocked only if all its numbers are; one unblocked number makes
        // the click a block action.
        boolean blocked = true;
        for (Object p : phones) {
            Phone phone = (Phone) p;
            if (!blockLogic.isBlocked(phone.number)) {
                blocked = false;
                break;
            }
        }

        // Blocking needs a signed-in social user; otherwise the login sheet opens and no number
        // changes, while unblocking never asks for login.
        if (!blocked && !UserManager.Companion.getInstance().isSocialUser()) {
            Intent intent = new Intent(ContactDetailsActivity.this, LoginBottomSheetActivity.class);
            intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_block_numbers);
            intent.putExtra("extra_came_from",
                    "block_number_from_contact_details"
            );
            pendingBlock = true;
            startActivity(intent);
            return;
        }

        // Every number gets the same action, so a partially blocked contact becomes fully blocked.
        for (Object p : phones) {
            Phone phone = (Phone) p;
            if (blocked) {
                blockLogic.unblockNumber(phone.number);
            } else {
                blockLogic.blockNumber(phone.number);
            }
        }

        // Only phone rows (blocked icon) and the block row (block/unblock text) depend on block
        // state, so just those positions are rebound.
        for (int i = 0, size = items.size(); i < size; i++) {
            Item item = (Item) items.get(i);

            if (item.itemType == 1 || item.itemType == 11) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Records the dial source, then starts a call; the backup and merge builds open the dialer
     * with the number filled in instead of calling.
     */
    private void dialNumber(String defaultPhone, String dialedFrom) {
        AnalyticsUtils.dialingEvent(this, dialedFrom);

        String action;
        // ACTION_CALL places the call at once, while ACTION_DIAL only pre-fills the dialer.
        if (!PackageLogic.getInstance().isBackupApp() &&
                !PackageLogic.getInstance().isMergeApp()) {
            action = Intent.ACTION_CALL;
        } else {
            action = Intent.ACTION_DIAL;
        }

        Intent intent = new Intent(action);
        // The number is URI-encoded, so "+1 555" becomes "tel:%2B1%20555" and a plus or space
        // cannot break the URI.
        Uri uri = Uri.parse("tel:" + Uri.encode(defaultPhone));
        intent.setData(uri);
        startActivitySafely(intent);
    }

    /**
     * Flips the star state for the contact and persists it through ContactsLogic.
     */
    private void toggleFavorite() {
        // The local flag is flipped before the provider update so the menu icon changes
        // immediately.
        isFavorite = !isFavorite;
        invalidateOptionsMenu();
        // The id is resolved at the moment of the tap, through the provider when a URI exists.
        ContactsLogic.getInstance().startUpdateContactFavoriteRunnable(this, getContactId(), isFavorite);
    }

    /**
     * Shares the contact as a vCard through a system chooser.
     */
    private void shareContact() {
        if (lookupKey == null)
            return;

        // The vCard URI is keyed by lookup key, so it needs the basic loader to have delivered.
        Uri contactDataUri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_VCARD_URI, this.lookupKey);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, contactDataUri);
        intent.setType(ContactsContract.Contacts.CONTENT_VCARD_TYPE);

        startActivity(Intent.createChooser(intent, "Send to"));
    }

    /**
     * Installs the header entry with only a display name so the list shows at once and the later
     * cursor handlers find a Basic object at itemsByType[0][0].
     */
    private void setBasicItem() {
        ArrayList list = new ArrayList();
        // The organization starts null; handleOrganizationCursor fills it in later.
        Basic basic = new Basic(getDisplayName(), null);
        list.add(basic);
        itemsByType.put(0, list);

        refreshItems();
    }

    /**
     * Shows the header avatar: the provider photo when a URI exists, else a group photo file, else
     * an avatar keyed by contact id.
     */
    private void loadAvatar(ContactAvatar avatarView, String displayName) {
        avatarView.setLargeLetter();

        // With a provider URI the avatar is looked up by resolved contact id with no placeholder.
        if (contactUri != null) {
            avatarView.showContactAvatarNoPlaceHolder(displayName, getContactId(), true);
            return;
        }

        // A stored group photo path is used only if the file exists and decodes to a bitmap that
        // can be rounded.
        if (contact.getGroupPhotoPath() != null) {
            File file = new File(contact.getGroupPhotoPath());
            if (file.exists()) {
                Bitmap avatar = UiUtils.roundBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                if (avatar != null) {
                    avatarView.showBitmapOnUI(avatar);
                    return;
                }
            }
        }

        long contactId = contact.getId();
        // A non-positive id is replaced by the numeric simpler id; if that is not a number, the
        // original id is kept.
        if (contactId <= 0) {
            try {
                contactId = Long.valueOf(contact.getSimplerId());
            } catch (Exception e) {
                e.printStackTrace();
                contactId = contact.getId();
            }
        }

        avatarView.showContactAvatar(displayName,
                contactId, false);
    }
    /**
     * Asks for confirmation and starts DeleteContactTask on the thread pool when the positive
     * button is pressed.
     */
    private void confirmDelete() {
        String topButton = this.getString(R.string.Delete);
        String bottomButton = this.getString(R.string.Cancel);
        String title = this.getString(R.string.Delete_contact);

        DialogUtils.createTwoButtonsDialog(this, title, topButton,
                bottomButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rate counter is bumped as soon as deletion starts, before
                                // the task finishes.
                                new DeleteContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                RateLogic.getInstance().increaseUserActions();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Rebuilds the flat list from itemsByType and redraws every row; positions held by view
     * holders become stale after this.
     */
    private void refreshItems() {
        items = buildItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Restarts all ten provider loaders; an offline contact with no URI has nothing to load.
     */
    private void restartLoaders() {
        if (contactUri == null)
            return;

        // The counter is cleared first so the rebuild in onLoadFinished waits for this round of
        // ten deliveries.
        loaderCount = 0;
        getLoaderManager().restartLoader(BasicDetailQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(PhonesQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(EmailsQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(OrganizationQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(AddressQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(GroupsQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(EventsQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(WebsitesQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(ImQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(NotesQuery.QUERY_ID, null, this);
    }

    /**
     * Deletes the contact off the main thread behind a modal progress dialog, then closes the
     * screen.
     */
    private class DeleteContactTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable by back or outside touch, so the user cannot return to a contact
            // mid-delete.
            progressDialog = new ProgressDialog(ContactDetailsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.Please_wait));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<Long> list = new ArrayList<>();
            list.add(getContactId());
            ContactsLogic.getInstance().deleteContacts(ContactDetailsActivity.this, list);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before finish so it is not left attached to a closing
            // window.
            progressDialog.dismiss();
            finish();
            // Screens opened from inside the app leave with a slide-to-right animation; other
            // launches use the default transition.
            if (getIntent().getBooleanExtra("launched_from_simpler", false)) {
                overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_to_right);
            }
        }
    }

    /**
     * Dismisses the permission snackbar if one is showing; a null or hidden snackbar is ignored.
     */
    public void hidePermissionSnackbar() {
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
    }

    private Snackbar permissionSnackbar;

    /**
     * Back navigation that survives an exception from the framework by finishing directly, then
     * applies the in-app exit animation.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }

        if (getIntent().getBooleanExtra("launched_from_simpler", false)) {
            overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_to_right);
        }
    }

    /**
     * Reads the contact from the intent, picks the loader or offline path, sets up the list and
     * starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // or the request throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.Info);

        setActivityColors();

        // Registration here is paired with unregister in onDestroy; LoginEvent delivery depends on
        // it.
        EventBus.getDefault().register(this);

        contact = null;

        Intent intent = getIntent();
        Serializable serializable = intent.getSerializableExtra(ARG_CONTACT_OBJECT);

        if (serializable instanceof Contact)
            contact = (Contact) serializable;

        contactUri = null;
        boolean fromMergeScreen = intent.getBooleanExtra(ARG_FROM_MERGE_SCREEN, false);

        // An intent data URI wins; from the groups screen, an admin contact with a positive id
        // gets a URI built from its id.
        if (intent.getData() != null) {
            contactUri = intent.getData();
        } else if (intent.getBooleanExtra(ARG_FROM_GROUPS_SCREEN, false) &&
                contact != null && contact.getId() > 0 && contact.isContactAdmin()) {
            // Builds contacts/<id>, the same shape as a URI passed in the intent data.
            contactUri = ContactsContract.Contacts.CONTENT_URI
                    .buildUpon()
                    .appendPath(Uri.encode(String.valueOf(contact.getId())))
                    .build();
        }

        // With neither source there is nothing to show, so the screen closes before any field used
        // later is set.
        if (contactUri == null && contact == null) {
            onBackPressed();
            return;
        }

        // From the merge screen everything is read-only; otherwise quick actions need a provider
        // URI to act on.
        if (fromMergeScreen) {
            isInteractive = false;
            showQuickActions = false;
        } else {
            isInteractive = true;
            showQuickActions = contactUri != null;
        }

        // The map and adapter must exist before setBasicItem, which writes the map and notifies
        // the adapter.
        itemsByType = new HashMap();
        adapter = new ItemAdapter();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Turning off change animations lets notifyItemChanged rebind a row in place without the
        // cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        recyclerView.setAdapter(adapter);

        // Group names must be loaded before the groups loader delivers, since handleGroupCursor
        // only resolves ids through this map.
        groupNames = loadGroupNames();
        // The header item must be in place before any loader or task runs, because several
        // handlers read itemsByType[0][0].
        setBasicItem();

        // A provider URI uses the loaders; otherwise ContactLoadTask fills the map from the
        // Contact object.
        if (contactUri != null) {
            restartLoaders();
        } else if (contact != null) {
            new ContactLoadTask().execute();
        }
    }

    /**
     * Creates the cursor loader for a QUERY_ID; every query except the basic one reads the
     * contact's data subdirectory filtered by MIME type.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Without a URI there is nothing to query, and unknown ids also get null.
        if (contactUri == null) return null;

        // Appends the data directory segment to the contact URI, giving the rows that belong to
        // this contact.
        Uri uri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        switch (i) {
            case BasicDetailQuery.QUERY_ID:
                // The basic query reads the contact row itself, so it has no selection.
                return new CursorLoader(this,
                        contactUri,
                        BasicDetailQuery.PROJECTION,
                        null, null, null);
            case PhonesQuery.QUERY_ID:
                // Phones carry a sort order so the super-primary number comes first; other queries
                // keep provider order.
                CursorLoader phoneLoader = new CursorLoader(
                        this,
                        uri,
                        PhonesQuery.PROJECTION,
                        PhonesQuery.SELECTION,
                        null,
                        PhonesQuery.SORT);

                return phoneLoader;
            case EmailsQuery.QUERY_ID:
                CursorLoader emailLoader = new CursorLoader(
                        this,
                        uri,
                        EmailsQuery.PROJECTION,
                        EmailsQuery.SELECTION,
                        null,
                        null);

                return emailLoader;
            case AddressQuery.QUERY_ID:
                CursorLoader addressLoader = new CursorLoader(
                        this,
                        uri,
                        AddressQuery.PROJECTION,
                        AddressQuery.SELECTION,
                        null,
                        null);

                return addressLoader;
            case OrganizationQuery.QUERY_ID:
                return new CursorLoader(
                        this,
                        uri,
                        OrganizationQuery.PROJECTION,
                        OrganizationQuery.SELECTION,
                        null,
                        null);
            case GroupsQuery.QUERY_ID:
                CursorLoader groupsLoader = new CursorLoader(
                        this,
                        uri,
                        GroupsQuery.PROJECTION,
                        GroupsQuery.SELECTION,
                        null,
                        null);

                return groupsLoader;

            case EventsQuery.QUERY_ID:
                CursorLoader eventsLoader = new CursorLoader(
                        this,
                        uri,
                        EventsQuery.PROJECTION,
                        EventsQuery.SELECTION,
                        null,
                        null);

                return eventsLoader;

            case ImQuery.QUERY_ID:
                CursorLoader imLoader = new CursorLoader(
                        this,
                        uri,
                        ImQuery.PROJECTION,
                        ImQuery.SELECTION,
                        null,
                        null);

                return imLoader;

            case WebsitesQuery.QUERY_ID:
                CursorLoader websitesLoader = new CursorLoader(
                        this,
                        uri,
                        WebsitesQuery.PROJECTION,
                        WebsitesQuery.SELECTION,
                        null,
                        null);

                return websitesLoader;

            case NotesQuery.QUERY_ID:
                CursorLoader notesLoader = new CursorLoader(
                        this,
                        uri,
                        NotesQuery.PROJECTION,
                        NotesQuery.SELECTION,
                        null,
                        null);

                return notesLoader;
        }

        return null;
    }

    /**
     * Routes each finished cursor to its handler, which rewrites one entry of itemsByType; the
     * list is rebuilt only on the tenth delivery.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case BasicDetailQuery.QUERY_ID:
                handleBasicCursor(cursor);
                break;

            case PhonesQuery.QUERY_ID:
                handlePhoneCursor(cursor);
                break;

            case EmailsQuery.QUERY_ID:
                handleEmailCursor(cursor);
                break;

            case AddressQuery.QUERY_ID:
                handleAddressCursor(cursor);
                break;

            case OrganizationQuery.QUERY_ID:
                handleOrganizationCursor(cursor);
                break;

            case GroupsQuery.QUERY_ID:
                handleGroupCursor(cursor);
                break;

            case EventsQuery.QUERY_ID:
                handleEventCursor(cursor);
                break;

            case ImQuery.QUERY_ID:
                handleImCursor(cursor);
                break;

            case WebsitesQuery.QUERY_ID:
                handleWebsiteCursor(cursor);
                break;

            case NotesQuery.QUERY_ID:
                handleNoteCursor(cursor);
                break;
        }

        // Rebuild the list only once all ten loaders have delivered
        if (++loaderCount == 10) {
            // Handlers only change itemsByType; the shown list changes when refreshItems runs, so
            // a single delivery is not visible on its own.
            loaderCount = 0;
            refreshItems();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Builds the overflow menu with edit, favourite, share and delete; with quick actions off no
     * menu is inflated but true is still returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read-only screens and offline contacts get no menu at all.
        if (!showQuickActions)
            return true;

        getMenuInflater().inflate(R.menu.contact_detail_menu, menu);
        ThemeUtils.setMenuTextColor(this, menu);
        MenuItem favorite = menu.findItem(R.id.menu_favorite_contact);
        // The star icon follows isFavorite, which invalidateOptionsMenu refreshes after the basic
        // loader or a toggle.
        favorite.setIcon(isFavorite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp);

        return true;
    }

    /**
     * Unregisters from the event bus to match the registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A login event reruns toggleBlock only when a block attempt was interrupted by the login
     * sheet, so it can complete after signing in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        if (!pendingBlock)
            return;
        pendingBlock = false;
        toggleBlock();
    }

    /**
     * Handles home and the four overflow actions, logging each action's analytics tag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_edit_contact:
                try {
                    // Edit opens the system editor on the contact URI; a missing editor is only
                    // logged.
                    Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
                    intent.putExtra("finishActivityOnSaveCompleted", true);

                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                AnalyticsUtils.contactDetailsScreenUserAction(
                        this,
                        "edit_contact_overflow");

                return true;

            // The favourite action flips the local flag and the stored star through
            // toggleFavorite.
            case R.id.menu_favorite_contact:
                toggleFavorite();

                AnalyticsUtils.contactDetailsScreenUserAction(
                        this,
                        "star_contact_overflow");

                return true;

            case R.id.menu_share_contact:
                shareContact();

                AnalyticsUtils.contactDetailsScreenUserAction(
                        this,
                        "share_contact_overflow");

                return true;

            case R.id.menu_delete_contact:
                confirmDelete();
                AnalyticsUtils.contactDetailsScreenUserAction(
                        this,
                        "delete_contact_overflow");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Resumes the action that needed permission: 202 dials the pending number, 204 reopens the
     * delete confirmation, both only when every permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // A refusal leaves pendingNumber set, so a later grant dials the number stored by the
            // most recent request.
            case 202: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingNumber != null)
                        dialNumber(pendingNumber, "contact_details_quick_action");
                }
                break;
            }

            // A grant for 204 shows the confirmation again rather than deleting straight away.
            case 204: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    confirmDelete();
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The permission snackbar is dismissed when the screen stops so it does not reappear on
     * return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        hidePermissionSnackbar();
    }

    /**
     * Holds the shared two-line row used for emails, addresses, events, websites, IMs, groups and
     * notes; its click opens email, address or website targets.
     */
    private class DataViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        public DataViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_text_view);

            titleView.setTextColor(SettingsLogic.getPrimaryColor());
            subtitleView.setTextColor(ContextCompat.getColor(ContactDetailsActivity.this, ThemeUtils.getTitleColor()));

            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A position of -1 means the row is being removed or rebound and is ignored.
                    int index = getAdapterPosition();

                    if (index != -1) {
                        Item item = (Item) items.get(index);
                        // Only types 2, 3 and 5 act on click; events, IMs, groups and notes are
                        // also bound disabled.
                        switch (item.itemType) {
                            case 2:
                                sendEmail((Email) item);
                                break;

                            case 3:
                                openAddress((Address) item);
                                break;

                            case 5:
                                openWebsite((Website) item);
                                break;
                        }
                    }
                }

                // Opens a mailto: compose screen for the address; no handler means nothing happens
                // beyond logging.
                private void sendEmail(Email email) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", email.address, null));

                    startActivitySafely(intent);
                    AnalyticsUtils.contactDetailsScreenUserAction(
                            ContactDetailsActivity.this,
                            "email_field_click");
                }

                // Searches the address in a maps app with a geo URI whose 0,0 centre defers to the
                // query.
                private void openAddress(Address address) {
                    // Encoding keeps commas, spaces and newlines in the address from breaking the
                    // query string.
                    String uri = "geo:0,0?q=" + Uri.encode(address.address);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    startActivitySafely(intent);

                    AnalyticsUtils.contactDetailsScreenUserAction(
                            ContactDetailsActivity.this,
                            "address field click");
                }

                // Tries the stored URL as is and, if no activity accepts it, once more as http
                // with the text as the authority.
                private void openWebsite(Website website) {
                    String url = website.url;
                    boolean success = startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    // Retry with an explicit http scheme when the raw url cannot be opened
                    if (!success) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("http").authority(url);
                        intent.setData(builder.build());
                        startActivitySafely(intent);
                    }

                    AnalyticsUtils.contactDetailsScreenUserAction(
                            ContactDetailsActivity.this,
                            "website_field_click");
                }
            });
        }
    }

    /**
     * Builds the item map from the in-memory Contact off the main thread and swaps it into the
     * activity when done.
     */
    private class ContactLoadTask extends AsyncTask<Void, Void, HashMap> {
        @Override
        protected HashMap doInBackground(Void... params) {
            return loadItems(params);
        }

        /**
         * Fills a new map in the same type slots the cursor handlers use; a section with no data
         * is simply not added.
         */
        protected HashMap loadItems(Void... params) {
            HashMap itemsByType = new HashMap<>();

            addBasic(itemsByType);
            addPhones(itemsByType);
            addEmails(itemsByType);
            addAddresses(itemsByType);
            addGroups(itemsByType);
            addEvents(itemsByType);
            addWebsites(itemsByType);
            addIms(itemsByType);
            addNotes(itemsByType);

            return itemsByType;
        }

        /**
         * The header subtitle joins job title and company with the company on top, the reverse
         * order of the provider path.
         */
        private void addBasic(HashMap itemsByType) {
            // joinNonEmpty(title, company) gives "company\ntitle", or whichever one is non-empty.
            String subtitle = joinNonEmpty(contact.getJobTitle(), contact.getCompany());
            String displayName = getDisplayName();

            Basic basic = new Basic(displayName, subtitle);
            ArrayList list = new ArrayList();
            list.add(basic);

            itemsByType.put(0, list);
        }

        /**
         * Copies phones straight from the Contact, with no de-duplication or whatsapp lookup, so
         * the whatsapp action stays disabled on this path.
         */
        private void addPhones(HashMap itemsByType) {
            ArrayList<ContactPhone> phones = contact.getPhones();

            if (phones == null) {
                return;
            }

            ArrayList list = new ArrayList();

            for (ContactPhone contactPhone : phones) {
                // isSuperPrimary is an int flag; only the value 1 marks the default number.
                Phone phone = new Phone(contactPhone.getNumber(), contactPhone.getType(), contactPhone.isSuperPrimary() == 1);
                list.add(phone);
            }

            if (!list.isEmpty()) {
                itemsByType.put(1, list);
            }
        }

        private void addEmails(HashMap itemsByType) {
            ArrayList<ContactEmail> emails = contact.getEmails();

            if (emails == null) {
                return;
            }

            ArrayList list = new ArrayList();

            for (ContactEmail contactEmail : emails) {
                Email email = new Email(contactEmail.getEmailAddress(), contactEmail.getType());
                list.add(email);
            }

            if (!list.isEmpty()) {
                itemsByType.put(2, list);
            }
        }

        private void addAddresses(HashMap itemsByType) {
            ArrayList<ContactAddress> addresses = contact.getAddresses();

            if (addresses == null) {
                return;
            }

            ArrayList list = new ArrayList();

            for (ContactAddress contactAddress : addresses) {
                Address address = new Address(contactAddress.getAddress(), contactAddress.getType());
                list.add(address);
            }

            if (!list.isEmpty()) {
                itemsByType.put(3, list);
            }
        }

        /**
         * Joins all group names with newlines into a single Group item rather than one row per
         * group.
         */
        private void addGroups(HashMap itemsByType) {
            if (contact.getGroups() == null) {
                return;
            }

            StringBuilder builder = new StringBuilder();

            ArrayList<ContactGroup> groups = contact.getGroups();

            // A newline is added before every name but the first, so [A, B] becomes "A\nB".
            for (ContactGroup group : groups) {
                if (!builder.toString().isEmpty())
                    builder.append("\n");

                builder.append(group.getName());
            }

            String join = builder.toString();

            if (join.isEmpty())
                return;

            ArrayList list = new ArrayList();
            Group item = new Group(join);
            list.add(item);
            itemsByType.put(7, list);
        }

        /**
         * Events keep their stored date and type text; unlike the cursor path, no reformatting or
         * de-duplication is done.
         */
        private void addEvents(HashMap itemsByType) {
            if (contact.getEvents() == null) {
                return;
            }

            ArrayList<ContactEvent> events = contact.getEvents();

            ArrayList list = new ArrayList();

            for (ContactEvent contactEvent : events) {
                Event event = new Event(contactEvent.getDate(), contactEvent.getTypeString());
                list.add(event);
            }

            if (!list.isEmpty()) {
                itemsByType.put(4, list);
            }
        }

        private void addWebsites(HashMap itemsByType) {
            ArrayList<String> websites = contact.getWebsites();

            if (websites == null) {
                return;
            }

            ArrayList list = new ArrayList();

            for (String urlString : websites) {
                Website website = new Website(urlString);
                list.add(website);
            }

            if (!list.isEmpty()) {
                itemsByType.put(5, list);
            }
        }

        private void addIms(HashMap itemsByType) {
            if (contact.getIm() == null) {
                return;
            }

            ArrayList list = new ArrayList();
            ArrayList<ContactIm> ims = contact.getIm();

            for (ContactIm contactIm : ims) {
                Im im = new Im(contactIm.getValue(), contactIm.getType());
                list.add(im);
            }

            if (!list.isEmpty()) {
                itemsByType.put(6, list);
            }
        }

        /**
         * The Contact holds one note string; an empty string is treated as no note.
         */
        private void addNotes(HashMap itemsByType) {
            String note = contact.getNotes();

            if (note == null || note.isEmpty())
                return;

            ArrayList list = new ArrayList();
            Note noteItem = new Note(note);
            list.add(noteItem);

            itemsByType.put(8, list);
        }

        /**
         * Runs on the main thread: replaces the whole item map, takes the star state from the
         * Contact and redraws the menu and list.
         */
        protected void applyItems(HashMap result) {
            super.onPostExecute(result);
            // This assigns the activity field, replacing the header created by setBasicItem with
            // the one built in the background.
            itemsByType = result;

            isFavorite = contact.isFavorite();
            invalidateOptionsMenu();
            refreshItems();
        }

        @Override
        protected void onPostExecute(HashMap itemsByType) {
            applyItems(itemsByType);
        }
    }

    /**
     * Maps each Item to a view type equal to its itemType and binds it through the matching
     * holder.
     */
    private class ItemAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public ItemAdapter() {
            inflater = LayoutInflater.from(ContactDetailsActivity.this);
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first refreshItems, since the list is null before then.
            return items != null ? items.size() : 0;
        }

        /**
         * The view type is the item's own type, so a new type needs a case both here and in
         * onBindViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            Item item = (Item) items.get(position);
            return item.itemType;
        }

        /**
         * Types 2 to 8 share the data layout; 0 is the header, 1 a phone, 9 a headline, 10 a
         * divider and 11 the block row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = inflater.inflate(R.layout.contact_details_basic_layout,
                            parent, false);
                    return new ContactHeaderViewHolder(view);
                }

                case 11: {
                    View view = inflater.inflate(R.layout.block_caller_item_layout,
                            parent, false);
                    return new BlockViewHolder(view);
                }

                case 1: {
                    View view = inflater.inflate(R.layout.contact_details_phone_layout,
                            parent, false);
                    return new PhoneViewHolder(view);
                }

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    View view = inflater.inflate(R.layout.contact_details_data_layout,
                            parent, false);
                    return new DataViewHolder(view);
                }

                case 9: {
                    View view = inflater.inflate(R.layout.contact_details_headline_layout,
                            parent, false);
                    return new HeadlineViewHolder(view);
                }

                case 10: {
                    View view = inflater.inflate(R.layout.contact_details_divider_layout, parent,
                            false);
                    return new DividerViewHolder(view);
                }

            }

            // An unknown type yields null, which RecyclerView does not accept, so every type put
            // in the list needs a case above.
            return null;
        }

        /**
         * Dispatches by itemType; the divider type 10 needs no binding.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Item item = (Item) items.get(position);
            int type = item.itemType;

            switch (type) {
                case 0:
                    bindBasic((ContactHeaderViewHolder) holder, (Basic) item);
                    break;

                case 1:
                    bindPhone((PhoneViewHolder) holder, (Phone) item);
                    break;

                case 2:
                    bindEmail((DataViewHolder) holder, (Email) item);
                    break;

                case 3:
                    bindAddress((DataViewHolder) holder, (Address) item);
                    break;

                case 4:
                    bindEvent((DataViewHolder) holder, (Event) item);
                    break;

                case 5:
                    bindWebsite((DataViewHolder) holder, (Website) item);
                    break;

                case 6:
                    bindIm((DataViewHolder) holder, (Im) item);
                    break;

                case 7:
                    bindGroup((DataViewHolder) holder, (Group) item);
                    break;

                case 9:
                    bindHeadline((HeadlineViewHolder) holder, (Headline) item);
                    break;

                case 8:
                    bindNote((DataViewHolder) holder, (Note) item);
                    break;

                case 11:
                    bindBlockCaller((BlockViewHolder) holder);
                    break;
            }
        }

        /**
         * Sets the name, avatar and organization and enables each quick action by data present;
         * the quick action fields are set by this holder's constructor.
         */
        private void bindBasic(ContactHeaderViewHolder holder, Basic basic) {
            String displayName = basic.displayName;
            holder.nameView.setTitle(displayName);
            loadAvatar(holder.avatar, displayName);

            holder.nameView.setSubtitles(basic.organization);
            holder.itemView.setEnabled(false);

            // Call and SMS depend on phones, email on emails; both read the map rather than the
            // flat list.
            boolean hasPhones = itemsByType.containsKey(1);
            boolean hasEmails = itemsByType.containsKey(2);

            if (hasPhones) {
                callQuickAction.enableView();
                smsQuickAction.enableView();
            } else {
                callQuickAction.disableView();
                smsQuickAction.disableView();
            }

            if (hasEmails) {
                emailQuickAction.enableView();
            } else {
                emailQuickAction.disableView();
            }

            // whatsappNumbers stays null until a phone cursor arrives, so the null check covers
            // the offline path.
            if (whatsappNumbers != null && !whatsappNumbers.isEmpty()) {
                whatsappQuickAction.enableView();
            } else {
                whatsappQuickAction.disableView();
            }
        }

        /**
         * Shows number and type label, the default marker on interactive screens, and the blocked
         * marker only while this app is the default dialer.
         */
        private void bindPhone(PhoneViewHolder holder, Phone phone) {
            String numberStr = phone.number;
            holder.titleView.setText(numberStr);
            holder.subtitleView.setText(phone.type);

            // The default marker hides on read-only screens even for a primary number.
            boolean isDefault = phone.primary && isInteractive;
            holder.defaultImageView.setVisibility(isDefault ? View.VISIBLE : View.GONE);

            // Blocked state is read per number at bind time, which is why toggleBlock rebinds
            // phone rows.
            if (DialerUtils.INSTANCE.isDefaultDialer(ContactDetailsActivity.this, getPackageName())) {
                boolean blocked = BlockLogic.getInstance().isBlocked(numberStr);

                holder.blockedImageView.setVisibility(blocked ? View.VISIBLE : View.GONE);
            } else {
                holder.blockedImageView.setVisibility(View.GONE);
            }

            holder.itemView.setEnabled(isInteractive);
        }

        private void bindEmail(DataViewHolder holder, Email email) {
            holder.titleView.setText(email.address);
            holder.subtitleView.setText(email.type);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(isInteractive);
        }

        /**
         * Shows block or unblock depending on whether every phone is blocked; the row is hidden
         * when the contact has no phones.
         */
        private void bindBlockCaller(BlockViewHolder holder) {
            ArrayList phones = (ArrayList) itemsByType.get(1);

            // A hidden row stays hidden on later binds to this holder, since visibility is set
            // back only after the dialer check passes.
            if (phones == null || phones.isEmpty()) {
                holder.itemView.setVisibility(View.GONE);
                return;
            }

            // When this app is not the default dialer the row keeps its current text and
            // visibility.
            if (!DialerUtils.INSTANCE.isDefaultDialer(ContactDetailsActivity.this, getPackageName()))
                return;

            BlockLogic blockLogic = BlockLogic.getInstance();

            // Same rule as toggleBlock: "unblock" shows only when every number is blocked.
            boolean blocked = true;
            for (Object p : phones) {
                Phone phone = (Phone) p;

                if (!blockLogic.isBlocked(phone.number)) {
                    blocked = false;
                    break;
                }
            }

            holder.itemView.setVisibility(View.VISIBLE);

            if (blocked)
                holder.titleView.setText(R.string.unblock_this_caller);
            else holder.titleView.setText(R.string.block_this_caller);
        }

        /**
         * Address text is drawn in the title colour instead of the primary colour set in the
         * holder's constructor.
         */
        private void bindAddress(DataViewHolder holder, Address address) {
            holder.titleView.setText(address.address);
            holder.subtitleView.setText(address.type);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(isInteractive);
            holder.titleView.setTextColor(ContextCompat.getColor(ContactDetailsActivity.this, ThemeUtils.getTitleColor()));
        }

        /**
         * IM rows are display only and stay disabled.
         */
        private void bindIm(DataViewHolder holder, Im im) {
            holder.titleView.setText(im.name);
            holder.subtitleView.setText(im.type);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        }

        private void bindWebsite(DataViewHolder holder, Website website) {
            holder.titleView.setText(website.url);
            holder.subtitleView.setText(R.string.Website);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(isInteractive);
        }

        /**
         * Event rows are display only; the date goes in the title and the type label below.
         */
        private void bindEvent(DataViewHolder holder, Event event) {
            holder.titleView.setText(event.date);
            holder.subtitleView.setText(event.type);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        }

        private void bindHeadline(HeadlineViewHolder holder, Headline headline) {
            holder.textView.setText(headline.headline);
        }

        /**
         * The group name may hold several names joined by newlines on the offline path.
         */
        private void bindGroup(DataViewHolder holder, Group group) {
            holder.titleView.setText(group.name);
            holder.subtitleView.setVisibility(View.GONE);
            holder.itemView.setEnabled(false);
        }

        private void bindNote(DataViewHolder holder, Note note) {
            holder.titleView.setText(note.note);
            holder.subtitleView.setVisibility(View.GONE);
            holder.itemView.setEnabled(false);
            holder.titleView.setTextColor(ContextCompat.getColor(ContactDetailsActivity.this, ThemeUtils.getTitleColor()));
        }
    }

    /**
     * Row for one phone number: tap calls, long-press copies or changes the default, and an SMS
     * icon is set up but kept hidden.
     */
    private class PhoneViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView smsImageView;
        ImageView defaultImageView;
        ImageView blockedImageView;

        public PhoneViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_text_view);
            smsImageView = (ImageView) itemView.findViewById(R.id.sms_image_view);
            defaultImageView = (ImageView) itemView.findViewById(R.id.default_value_image_view);
            blockedImageView = (ImageView) itemView.findViewById(R.id.blocked_number_image_view);

            titleView.setTextColor(SettingsLogic.getPrimaryColor());
            subtitleView.setTextColor(ContextCompat.getColor(ContactDetailsActivity.this, ThemeUtils.getTitleColor()));
            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            // The SMS icon starts hidden and no bind shows it, so its click listener below has no
            // visible target.
            smsImageView.setVisibility(View.GONE);
            smsImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            smsImageView.setBackgroundResource(ThemeUtils.getClickableBackgroundTransparentNew());
            defaultImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsUtils.contactDetailsScreenUserAction(
                            ContactDetailsActivity.this,
                            "call_field_click");

                    // A stale position of -1 is ignored so a row being removed cannot dial.
                    int position = getAdapterPosition();

                    if (position == -1)
                        return;

                    Item item = (Item) items.get(position);
                    Phone phone = (Phone) item;
                    String numberStr = phone.number;

                    // Same permission rule as the call quick action; on a request the tapped
                    // number is stored in pendingNumber.
                    boolean needToAskForPermission = PackageLogic.getInstance().isContactsApp() ||
                            (PackageLogic.getInstance().isDialerApp() &&
                                    !PermissionUtils.hasPhonePermissions(ContactDetailsActivity.this));

                    if (needToAskForPermission) {
                        pendingNumber = numberStr;
                        ActivityCompat.requestPermissions(ContactDetailsActivity.this, PermissionUtils.PERMISSIONS_PHONE,
                                202);
                        return;
                    }

                    dialNumber(numberStr, "contact_details_number_click");
                }
            });

            // isInteractive is read when the holder is created; holders are created after onCreate
            // sets it.
            smsImageView.setEnabled(isInteractive);

            smsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();

                    if (position == -1)
                        return;

                    Item item = (Item) items.get(position);
                    Phone phone = (Phone) item;

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    Uri uri = Uri.parse("sms:" + Uri.encode(phone.number));
                    intent.setData(uri);
                    startActivitySafely(intent);

                    AnalyticsUtils.contactDetailsScreenUserAction(
                            ContactDetailsActivity.this,
                            "text_field_click");
                }
            });

            // Long press on the only phone copies it directly; with several phones a dialog offers
            // copy and set or clear default.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = getAdapterPosition();

                    if (position != -1) {
                        final Item item = (Item) items.get(position);
                        Phone phone = (Phone) item;

                        // The size is taken from itemsByType, which a long press can reach only
                        // when type 1 exists.
                        if (((ArrayList) itemsByType.get(1)).size() == 1) {
                            copyToClipboard(phone.number);
                            AnalyticsUtils.contactDetailsScreenUserAction(
                                    ContactDetailsActivity.this,
                                    "copy_number_to_clipboard");
                            return true;
                        }

                        showNumberOptions(phone.number, phone.primary);
                    }

                    return true;
                }

                // Option 0 copies; option 1 sets the number as default when it is not one and
                // clears it when it is.
                private void showNumberOptions(final String number, boolean isDefault) {
                    String[] actions = new String[2];
                    actions[0] = ContactDetailsActivity.this.getString(R.string.Copy_to_clipboard);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == 0) {
                                copyToClipboard(number);
                                AnalyticsUtils.contactDetailsScreenUserAction(
                                        ContactDetailsActivity.this,
                                        "copy_number_to_clipboard");
                            } else {
                                // The default is written through ContactsLogic; the row updates
                                // when the phones loader delivers again.
                                boolean setDefault = !isDefault;
                                ContactsLogic.getInstance().setPhoneDefaultValue(getContactId(), number, setDefault, getContentResolver());
                                AnalyticsUtils.contactDetailsScreenUserAction(
                                        ContactDetailsActivity.this,
                                        "change_default_number");
                            }
                        }
                    };

                    if (isDefault) {
                        actions[1] = ContactDetailsActivity.this.getString(R.string.Clear_default);
                    } else {
                        actions[1] = ContactDetailsActivity.this.getString(R.string.Set_default);
                    }

                    DialogUtils.createTraditionalListDialog(
                            ContactDetailsActivity.this,
                            number,
                            actions,
                            listener)
                            .show();
                }
            });
        }
    }

    /**
     * Holder for a section title row (type 9), tinted with the primary colour.
     */
    private class HeadlineViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public HeadlineViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.text_view);
            textView.setTextColor(SettingsLogic.getPrimaryColor());
        }
    }

    /**
     * Holder for the divider row (type 10) placed between sections by buildItems.
     */
    private class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);
            View divider = itemView.findViewById(R.id.divider);
            divider.setBackgroundResource(ThemeUtils.getDividerColor());
        }
    }

    /**
     * Holder for the block-caller row; tapping it runs toggleBlock.
     */
    private class BlockViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public BlockViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            titleView.setTextColor(ContextCompat.getColor(ContactDetailsActivity.this, ThemeUtils.getTitleColor()));

            ImageView blockImageView = (ImageView) itemView.findViewById(R.id.image);
            blockImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBlock();
                }
            });
        }
    }

    /**
     * Header row holder; creating it sets up all four quick actions, whose fields bindBasic later
     * uses.
     */
    class ContactHeaderViewHolder extends RecyclerView.ViewHolder {
        TextWithSubtitleView nameView;
        ContactAvatar avatar;

        public ContactHeaderViewHolder(View itemView) {
            super(itemView);

            avatar = (ContactAvatar) itemView.findViewById(R.id.avatar);
            nameView = (TextWithSubtitleView) itemView.findViewById(R.id.textWithSubtitle);

            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

            // setupSmsAction and setupEmailAction live in this holder, while call and whatsapp
            // live in the activity; all write activity fields.
            setupSmsAction(itemView);
            setupCallAction(itemView);
            setupWhatsappAction(itemView);
            setupEmailAction(itemView);
        }

        /**
         * Binds the email quick action: one address opens compose directly, several open a chooser
         * dialog.
         */
        private void setupEmailAction(View view) {
            emailQuickAction = (ContactDetailsQuickAction) view
                    .findViewById(R.id.quick_email);

            if (!showQuickActions) {
                emailQuickAction.setVisibility(View.GONE);
                return;
            }

            // The type value passed to setType sets which action this view represents.
            emailQuickAction.setType(3);

            emailQuickAction
                    .setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                        @Override
                        public void onQuickActionClick() {
                            AnalyticsUtils.contactDetailsScreenUserAction(
                                    ContactDetailsActivity.this,
                                    "email_quick_action");

                            if (!itemsByType.containsKey(2))
                                return;

                            final ArrayList emails = (ArrayList) itemsByType
                                    .get(2);

                            if (emails.isEmpty())
                                return;

                            // With one address there is no dialog; userClicked is ignored, so
                            // choosing never stores a default email.
                            if (emails.size() == 1) {
                                String address = ((Email) emails.get(0)).address;
                                sendEmail(address);
                                return;
                            }

                            ContactDetailsActivity activity = ContactDetailsActivity.this;

                            ArrayList<DialogListViewItem> items = new ArrayList<>();
                            for (Object e : emails) {
                                Email email = (Email) e;

                                items.add(new DialogListViewItem(email.address,
                                        email.type));
                            }

                            final DialogListView listView = new DialogListView(activity,
                                    ContactDetailsActivity.this.getString(R.string.Choose_email),
                                    items, false);

                            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(listView).create();

                            listView.setOnDialogItemClickListener(new DialogListView.OnDialogItemClickListener() {
                                @Override
                                public void onItemClick(String address, boolean userClicked) {
                                    dialog.dismiss();
                                    sendEmail(address);
                                }
                            });

                            dialog.show();
                        }

                        private void sendEmail(String address) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", address, null));
                            startActivitySafely(intent);
                        }
                    });
        }

        /**
         * Binds the SMS quick action: one phone opens messaging directly, several open a number
         * chooser.
         */
        private void setupSmsAction(View view) {
            smsQuickAction = (ContactDetailsQuickAction) view
                    .findViewById(R.id.quick_sms);

            if (!showQuickActions) {
                smsQuickAction.setVisibility(View.GONE);
                return;
            }

            smsQuickAction.setType(0);

            smsQuickAction
                    .setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                        @Override
                        public void onQuickActionClick() {
                            AnalyticsUtils.contactDetailsScreenUserAction(
                                    ContactDetailsActivity.this,
                                    "text_quick_action");

                            if (!itemsByType.containsKey(1))
                                return;

                            final ArrayList phones = (ArrayList) itemsByType
                                    .get(1);

                            if (phones.isEmpty())
                                return;

                            // Unlike the call action, a primary number is not preferred here;
                            // several phones always show the chooser.
                            if (phones.size() == 1) {
                                Phone phone = (Phone) phones.get(0);
                                String defaultPhone = phone.number;
                                sendSms(defaultPhone);
                                return;
                            }

                            ContactDetailsActivity activity = ContactDetailsActivity.this;

                            ArrayList<DialogListViewItem> items = new ArrayList<>();
                            for (Object p : phones) {
                                Phone phone = (Phone) p;

                                items.add(new DialogListViewItem(phone.number,
                                        phone.type));
                            }

                            final DialogListView listView = new DialogListView(activity,
                                    ContactDetailsActivity.this.getString(R.string.choose_number),
                                    items, false);

                            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(listView).create();

                            listView.setOnDialogItemClickListener(new DialogListView.OnDialogItemClickListener() {
                                @Override
                                public void onItemClick(String number, boolean userClicked) {
                                    dialog.dismiss();
                                    sendSms(number);
                                }
                            });

                            dialog.show();
                        }

                        // Opens a messaging app with an sms: URI; the number is URI-encoded, as in
                        // dialNumber.
                        private void sendSms(String number) {
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                            Uri uri = Uri.parse("sms:" + Uri.encode(number));
                            smsIntent.setData(uri);
                            startActivitySafely(smsIntent);
                        }
                    });

        }
    }
}
