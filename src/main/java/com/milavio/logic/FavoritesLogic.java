/*
 * Builds the rows for the favorites screen: starred contacts come first, then, when the setting
 * and phone permission allow, a titled section of contacts picked from the call log. getContacts
 * drives the flow by calling fetchFavoriteContacts, then groupContactsIntoRows, then
 * getFavoritesIds and fetchFrequentlyUsedContacts so favorites are excluded from the second
 * section. Both fetch methods filter through getVisibleIds unless all contacts are shown. That set
 * is cached on the singleton and is rebuilt only after killLogic drops the instance.
 */
package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.comparator.FrequentlyUsedComparator;
import com.milavio.data.FavoriteListItem;
import com.milavio.data.contact.Contact;
import com.milavio.domain.features.call_log.models.CallLogContact;
import com.milavio.utils.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class FavoritesLogic extends BaseLogic {

    /**
     * Created lazily by getInstance and reset to null by killLogic.
     */
    private static FavoritesLogic instance;

    /**
     * Stays null until the first getVisibleIds call, then holds that first query's result for the
     * life of this instance.
     */
    private HashSet visibleIds;

    /**
     * After killLogic, the next call creates a fresh instance whose visible-ID cache is empty
     * again.
     */
    public static FavoritesLogic getInstance() {
        if (instance == null)
            instance = new FavoritesLogic();
        return instance;
    }

    /**
     * If an exception occurs partway, the rows already read are still returned, because the list
     * is created before the cursor is queried.
     */
    public ArrayList<Contact> fetchFavoriteContacts(Context context){

        boolean showAllContacts = SettingsLogic.getInstance().shouldDisplayAllContacts();
        HashSet<Long> ids = getVisibleIds(context);
        ArrayList<Contact> contacts = null;

        Cursor cursor = null;
        try {
            contacts = new ArrayList<Contact>();
            cursor = QueryLogic.getInstance().getFavoritesCursor(context);

            // Column positions are resolved once so each row is read by index inside the loop.
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int timesContactedIndex = cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED);
            int hasPhoneNumberIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            int favoriteIndex = cursor.getColumnIndex(ContactsContract.Contacts.STARRED);
            int photoIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);

            while (cursor.moveToNext()) {

                long id = cursor.getLong(idIndex);
                if (showAllContacts || ids.contains(id)){

                    String name = cursor.getString(nameIndex);
                    int timesContacted = cursor.getInt(timesContactedIndex);
                    // HAS_PHONE_NUMBER and STARRED are stored as integers, so only the value 1
                    // counts as true.
                    boolean hasPhones = cursor.getInt(hasPhoneNumberIndex) == 1;
                    String lookupKey = cursor.getString(lookupKeyIndex);
                    int favorite = cursor.getInt(favoriteIndex);
                    String thumbnail = cursor.getString(photoIndex);

                    // A contact counts as having a photo only when the photo URI column is
                    // non-null.
                    boolean hasPhoto = thumbnail != null;
                    boolean isFavorite = favorite == 1;

                    Contact contact = new Contact();
                    contact.setId(id);
                    contact.setDisplayName(name);
                    contact.setTimesContacted(timesContacted);
                    contact.setHasPhones(hasPhones);
                    contact.setLookupKey(lookupKey);
                    contact.setFavorite(isFavorite);
                    contact.setHasPhoto(hasPhoto);
                    contacts.add(contact);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor on both the success and the failure path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * The result size is capped at max(10, 15 minus the favorite count), so it is never below 10.
     * For example, 3 favorites give 12 and 8 favorites give 10.
     */
    public ArrayList<Contact> fetchFrequentlyUsedContacts(Context context, HashMap<Long, Long> favoritesIds){

        boolean showAllContacts = SettingsLogic.getInstance().shouldDisplayAllContacts();
        HashSet<Long> visibleIds = getVisibleIds(context);
        int maxContacts = Math.max(10, 15 - favoritesIds.size());

        HashMap<Long, Integer> map = new HashMap<>();
        HashMap<Long, Contact> contactsMap = new HashMap<>();

        Cursor cursor = null;
        try {
            String[] PROJECTION = { CallLog.Calls.NUMBER, CallLog.Calls.DATE };
            final String SORT_ORDER = CallLog.Calls.DATE + " DESC";

            // Only calls with a duration above zero are read, newest first. The DESC order is what
            // lets the day counter below detect a new day by comparing each call with the previous
            // one.
            String selection = CallLog.Calls.DURATION + " > 0";
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, selection, null, SORT_ORDER);

            CallLogContact callLogContact;
            String dateString, prevDateString = "";
            // Formats each call time as a day key, so two calls on the same date produce equal
            // strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            // Counts distinct call days; stops after 15 of them
            int numOfCalls = 0;
            while (cursor.moveToNext()){
                if (14 < numOfCalls)
                    break;

                String phoneNumber = cursor.getString(0);
                if (phoneNumber == null || phoneNumber.isEmpty()){
                    continue;
                }

                long callTime = cursor.getLong(1);
                // The number is resolved to a contact, and rows with no contact are skipped before
                // any counting happens.
                callLogContact = CallLogLogic.getInstance().getCallLogContact(context, phoneNumber);
                if (callLogContact == null)
                    continue;

                long id = callLogContact.getId();
                if (showAllContacts || visibleIds.contains(id)){
                    // Favorites are left out because they already appear above, and ID -1 is
                    // excluded. Only rows that pass this check move the day counter, so the scan
                    // covers 15 qualifying days, not 15 calendar days.
                    if (!(favoritesIds.containsKey(id)) && id != -1){
                        dateString = sdf.format(callTime);
                        if (!prevDateString.equals(dateString)){
                            prevDateString = dateString;
                            numOfCalls++;
                        }

                        // One Contact is kept per ID, built from the most recent qualifying call
                        // because rows arrive newest first.
                        if (!contactsMap.containsKey(id)){
                            Contact contact = new Contact();
                            contact.setId(id);
                            contact.setDisplayName(callLogContact.getName());
                            contact.setHasPhoto(callLogContact.hasPhoto());
                            contactsMap.put(id, contact);
                        }

                        // Counts calls per contact for the comparator. A contact called three
                        // times in the scanned range ends up with 3.
                        int quantity = map.containsKey(id) ? map.get(id) + 1 : 1;
                        map.put(id, quantity);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            // Unlike fetchFavoriteContacts, a failure here returns an empty list and drops any
            // partial results.
            return new ArrayList<>();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        ArrayList<Contact> contacts = new ArrayList<>();

        for (Contact contact : contactsMap.values()){
            contacts.add(contact);
        }

        // The call counts collected above are passed to the comparator, which decides the order.
        Collections.sort(contacts, new FrequentlyUsedComparator(map));

        boolean isLimit = maxContacts < contacts.size();
        // The subList view is copied into a new list, so the returned list does not depend on the
        // sorted list.
        return isLimit ? new ArrayList<>(contacts.subList(0, maxContacts)) : contacts;
    }

    /**
     * Returns null if any step throws, so callers must handle a null result as well as an empty
     * list.
     */
    public ArrayList<FavoriteListItem> getContacts(Context context){

        try {
            ArrayList<FavoriteListItem> items = new ArrayList<>();
            ArrayList<Contact> favoriteContacts = fetchFavoriteContacts(context);

            groupContactsIntoRows(items, favoriteContacts);

            boolean showFrequentlyUsed = SettingsLogic.getInstance().getShowFrequentlyUsed();
            boolean hasPhonesPermission = PermissionUtils.hasPhonePermissions(context);
            if (showFrequentlyUsed && hasPhonesPermission){
                // The favorite IDs are passed on so the second section never repeats a starred
                // contact.
                HashMap<Long, Long> favoritesIds = getFavoritesIds(favoriteContacts);
                ArrayList<Contact> frequentlyUsedContacts = fetchFrequentlyUsedContacts(context, favoritesIds);
                // The section header item is added only when at least one frequently used contact
                // exists.
                if (!frequentlyUsedContacts.isEmpty()){
                    FavoriteListItem item = new FavoriteListItem(0);
                    item.setSectionTitleId(R.string.Frequently_used);
                    items.add(item);

                    groupContactsIntoRows(items, frequentlyUsedContacts);
                }
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
            return null;
        }
    }

    // Splits the contacts into rows of three
    private void groupContactsIntoRows(ArrayList<FavoriteListItem> items, ArrayList<Contact> contacts) {
        // Rows start at indexes 0, 3, 6 and so on. For example, 7 contacts become rows of 3, 3 and
        // 1.
        int size = contacts.size();
        for (int index = 0; index < size; index += 3) {
            ArrayList<Contact> contactsList = new ArrayList<>();
            if (index < size)
                contactsList.add(contacts.get(index));
            if (index + 1 < size)
                contactsList.add(contacts.get(index + 1));
            if (index + 2 < size)
                contactsList.add(contacts.get(index + 2));

            if (!contactsList.isEmpty()) {
                FavoriteListItem item = new FavoriteListItem(1);
                item.setContacts(contactsList);
                items.add(item);
            }
        }
    }

    // This method make a Hash Map with the IDs of all the favorites contacts - in order to perform fast check later
    public HashMap<Long, Long> getFavoritesIds(ArrayList<Contact> favoriteContacts){
        HashMap<Long, Long> ids = new HashMap<>();
        for (Contact contact : favoriteContacts){
            long id = contact.getId();
            // Contacts with ID 0 are skipped. Each key maps to itself, so only key lookups matter.
            if (id != 0)
                ids.put(id, id);
        }
        return ids;
    }

    // Returns the IDs of the contacts shown in the contacts list, queried once and cached
    public HashSet<Long> getVisibleIds(Context context){
        // The setting is read only on the first call. If it changes later, the cached set keeps
        // its old value until killLogic.
        if (visibleIds == null)
            visibleIds = queryVisibleIds(context);
        return visibleIds;
    }

    private HashSet queryVisibleIds(Context context){
        // An empty set is enough here because both fetch methods check shouldDisplayAllContacts
        // before consulting the IDs.
        if (SettingsLogic.getInstance().shouldDisplayAllContacts()) // All contacts are shown, no filter needed
            return new HashSet();

        HashSet ids = new HashSet<Long>();

        Cursor cursor = null;
        try {
            // The first column of each row is read as a long and collected into the set.
            cursor = QueryLogic.getInstance().getContactsListFragmentCursor(context, null);
            while (cursor.moveToNext())
                ids.add(cursor.getLong(0));

        } catch (Exception e){
            e.printStackTrace();
            // On failure an empty set is returned, and getVisibleIds caches it, so filtered lists
            // show nothing until the instance is reset.
            return new HashSet<Long>();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return ids;
    }

    @Override
    public void killLogic(){
        // Dropping the singleton also discards the cached visible IDs held by it.
        instance = null;
    }
}
