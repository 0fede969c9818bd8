/*
 * Builds and refreshes search index entries for the device's address-book contacts, re-reading
 * only contacts whose stored version no longer matches the raw contacts provider. index() sets up
 * shared per-run state: summed raw versions, the versions already published in the index, a map of
 * contacts rebuilt in this run, and the set of contact IDs seen. indexContacts creates a fresh
 * entry for each changed contact. Phones, emails, job titles, notes and addresses are then added
 * to those entries in separate passes over the Data table. Finally, local-contact entries whose
 * IDs no longer appear are removed, and each pass publishes its own changes.
 */
package com.milavio.generators;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.algolia.search.Index;
import com.milavio.data.contact.AlgoContact;
import com.milavio.logic.QueryLogic;
import com.milavio.utils.T9Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static com.milavio.logic.IndexLogic.SEARCH_TAG_ALL_CONTACTS;
import static com.milavio.logic.IndexLogic.SEARCH_TAG_LOCAL_CONTACTS;

public class LocalContactsIndexer {

    private Context context;
    private Index<AlgoContact> index;

    /**
     * Holds only the entries rebuilt in this run, keyed by contact ID, so the detail passes change
     * just new or changed contacts and skip unchanged ones.
     */
    private HashMap<Long, AlgoContact> contactsById;
    /**
     * Maps each contact ID to the sum of the VERSION values of its raw contacts.
     */
    private HashMap<Long, Integer> rawVersions;
    /**
     * Maps local contact ID to the version stored with its published entry, as loaded before this
     * run's changes.
     */
    private HashMap<Long, Integer> indexedVersions;
    /**
     * Every contact ID returned by the contacts cursor in this run, changed or not, used to tell
     * deleted contacts from live ones.
     */
    private HashSet<Long> seenIds;

    /**
     * Sums versions across all raw contacts of one aggregate contact, so an edit to any of them
     * changes the total. For example, raw versions 3 and 5 under contact 7 give 8. If the query
     * fails, an empty map is returned instead of a partial one.
     */
    private HashMap<Long, Integer> loadRawContactVersions() {
        HashMap<Long, Integer> versions = new HashMap<>();
        Cursor cur = null;
        try {
            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            String[] projection = {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.VERSION};
            cur = context.getContentResolver().query(uri, projection, null, null, null);
            while (cur.moveToNext()) {
                long id = cur.getLong(0);
                int version = cur.getInt(1);
                int currVersion = versions.containsKey(id) ? versions.get(id) : 0;
                versions.put(id, version + currVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return versions;
    }

    /**
     * Reads only published entries, so unpublished changes are not counted. If two entries share a
     * local contact ID, the one put last wins.
     */
    private HashMap<Long, Integer> loadIndexedVersions() {
        HashMap<Long, Integer> versions = new HashMap<>();
        Map<String, AlgoContact> contacts = index.getAllPublishedEntriesByUID();
        if (contacts != null) {
            for (AlgoContact c : contacts.values()) {
                versions.put(c.getLocalContactId(), c.getDbVersion());
            }
        }
        return versions;
    }

    /**
     * Adds each phone number row to its rebuilt entry and sets the entry again after every row,
     * then publishes once. Rows for contacts not rebuilt in this run are skipped. On an exception,
     * the publish step is skipped and the cursor is still closed.
     */
    private void indexPhones() {
        Cursor cur = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            String where = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            cur = this.context.getContentResolver().query(uri, projection, where, selectionArgs, null);
            while (cur.moveToNext()) {
                long contactId = cur.getLong(0);
                AlgoContact algoContact = contactsById.get(contactId);
                if (algoContact == null) {
                    continue;
                }

                algoContact.addPhone(cur.getString(1));
                index.setEntry(algoContact);
            }

            index.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Same row-by-row pattern as indexPhones, for email addresses.
     */
    private void indexEmails() {
        Cursor cur = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DATA
            };
            String where = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
            cur = this.context.getContentResolver().query(uri, projection, where, selectionArgs, null);
            while (cur.moveToNext()) {
                long contactId = cur.getLong(0);
                AlgoContact algoContact = contactsById.get(contactId);
                if (algoContact == null) {
                    continue;
                }

                algoContact.addEmail(cur.getString(1));
                index.setEntry(algoContact);
            }

            index.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Chooses the job text per organization row. Title "CTO" with company "Acme" gives "CTO,
     * Acme". A title alone gives "CTO", a company alone gives "Acme", and a row with neither (null
     * or empty) is skipped.
     */
    private void indexJobTitles() {
        Cursor cur = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.TITLE
            };

            String where = ContactsContract.Data.MIMETYPE + " = ?";

            String[] selectionArgs = {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
            cur = this.context.getContentResolver().query(uri, projection, where, selectionArgs, null);
            while (cur.moveToNext()) {
                long contactId = cur.getLong(0);
                AlgoContact algoContact = contactsById.get(contactId);
                if (algoContact == null) {
                    continue;
                }

                //add company and title
                String company = cur.getString(1);
                String title = cur.getString(2);
                boolean hasTitle = title != null && !title.isEmpty();
                boolean hasCompany = company != null && !company.isEmpty();
                // Defaults to the company, which covers the company-only case that none of the
                // branches below reassigns.
                String jobText = company;
                if (hasTitle && hasCompany) {
                    jobText = String.format("%s, %s", title, company);
                } else if (hasTitle) {
                    jobText = title;
                } else if (!hasCompany) {
                    continue;
                }

                algoContact.setJobTitle(jobText);
                index.setEntry(algoContact);
            }

            index.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Null or empty notes are skipped, so they do not reach setNotes.
     */
    private void indexNotes() {
        Cursor cur = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Note.NOTE
            };
            String where = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
            cur = this.context.getContentResolver().query(uri, projection, where, selectionArgs, null);
            while (cur.moveToNext()) {
                long contactId = cur.getLong(0);
                AlgoContact algoContact = contactsById.get(contactId);
                if (algoContact == null) {
                    continue;
                }

                String note = cur.getString(1);
                if (note == null || note.isEmpty()) {
                    continue;
                }

                algoContact.setNotes(note);
                index.setEntry(algoContact);
            }

            index.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Adds the formatted postal address of each row to its rebuilt entry. Publishes once at the
     * end, like the other detail passes.
     */
    private void indexAddresses() {
        Cursor cur = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
            };
            String where = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            cur = this.context.getContentResolver().query(uri, projection, where, selectionArgs, null);
            while (cur.moveToNext()) {
                long contactId = cur.getLong(0);
                AlgoContact algoContact = contactsById.get(contactId);
                if (algoContact == null) {
                    continue;
                }

                algoContact.addAddresses(cur.getString(1));
                index.setEntry(algoContact);
            }

            index.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Indexes the displayName of every contact that is new or changed since it was last indexed
     *
     * @return The number of contacts added or updated
     */
    private int indexContacts() {
        Cursor cur = null;
        int count = 0;
        try {
            cur = QueryLogic.getInstance().getContactsListFragmentCursor(context, null);
            // Relies on the column layout of the cursor from getContactsListFragmentCursor: ID at
            // 0, column 1 unused here, display name at 2, a photo value at 7 and a contact count
            // at 9.
            while (cur.moveToNext()) {
                int column = 0;
                long contactId = cur.getLong(column++);
                // Recorded before the up-to-date check, so unchanged contacts are also marked live
                // and are not removed as stale.
                seenIds.add(contactId);
                column++;
                if (isUpToDate(contactId)) {
                    continue;
                }

                String displayName = cur.getString(column++);
                boolean hasPhoto = cur.getString(7) != null;
                int timesContacted = cur.getInt(9);

                AlgoContact algoContact = new AlgoContact();
                // Stores the current summed raw version, so the next run sees this contact as up
                // to date until it changes again.
                algoContact.setDbVersion(rawVersions.get(contactId));
                algoContact.setDisplayName(displayName);
                algoContact.setTimesContacted(timesContacted);
                algoContact.setHasPhoto(hasPhoto);
                algoContact.setT9Name(T9Utils.getT9Name(displayName));

                // The decimal contact ID serves as the entry's UID and as a tag.
                // removeStaleEntries and IndexLogic.removeContacts look entries up by the same
                // string.
                String deviceId = String.valueOf(contactId);
                algoContact.setId(deviceId);
                algoContact.addTag(deviceId);
                algoContact.addTag(SEARCH_TAG_ALL_CONTACTS);
                algoContact.addTag(SEARCH_TAG_LOCAL_CONTACTS);
                index.setEntry(algoContact);
                contactsById.put(contactId, algoContact);

                count++;
            }

            index.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
            // The scan did not finish, so seenIds is incomplete and no entry may be treated as
            // stale in this run.
            indexedVersions.clear();
            return 0;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return count;
    }

    /**
     * A contact with no indexed entry compares against -1. Otherwise the summed raw version must
     * equal the stored one exactly; any difference causes a rebuild.
     */
    private boolean isUpToDate(long contactId) {
        int indexVersion = -1;
        if (indexedVersions.containsKey(contactId)) {
            indexVersion = indexedVersions.get(contactId);
        }

        int rawVersion = rawVersions.get(contactId);
        return rawVersion == indexVersion;
    }

    /**
     * Only IDs that had a published entry but were not seen by the contacts scan are candidates.
     * When indexContacts failed, indexedVersions is empty and nothing is removed. Publishes even
     * when nothing was removed.
     */
    private int removeStaleEntries() {
        int removedCount = 0;
        for (long contactId : indexedVersions.keySet()) {
            if (seenIds.contains(contactId)) {
                continue;
            }

            //contact was deleted at some point
            AlgoContact contact = index.getEntryByUID(String.valueOf(contactId));
            // Entries without the local-contacts tag, such as group entries sharing the UID, are
            // left in place.
            if (contact == null || !contact.getTags().contains(SEARCH_TAG_LOCAL_CONTACTS)) {
                continue;
            }

            index.removeEntryByUID(String.valueOf(contactId));
            removedCount++;
        }

        index.publishChanges();
        return removedCount;
    }

    /**
     * Both version maps must be loaded before indexContacts reads them. Detail passes run only
     * when at least one contact was rebuilt, since otherwise contactsById is empty. Stale removal
     * runs last because it needs the complete seenIds.
     */
    public void index(Context context, Index<AlgoContact> index) {
        this.context = context;
        this.index = index;
        this.contactsById = new HashMap<>();
        this.seenIds = new HashSet<>();

        rawVersions = loadRawContactVersions();
        indexedVersions = loadIndexedVersions();
        if (indexContacts() > 0) {
            indexPhones();
            indexEmails();
            indexJobTitles();
            indexNotes();
            indexAddresses();
        }

        removeStaleEntries();
    }
}
