/*
 * Finds groups of contacts that look like the same person and merges chosen groups into one new
 * contact, as a singleton used from UI and background threads. findDuplicates fills four result
 * maps in a fixed order (same name, shared phone, shared email, similar name). The four searches
 * share addedContactsMap, so a contact grouped by an earlier search is skipped by later ones. Each
 * map becomes a list of MergeEntity previews, selected through itemsMap, checkedValues and
 * selectedMap. Merging loads each group's full details, combines them, picks an account, deletes
 * the sources and inserts the result.
 */
package com.milavio.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.application.SimplerApplication;
import com.milavio.comparator.MostContactedComparator;
import com.milavio.comparator.NotesComparator;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.data.filterresult.DupContactsFilterResult;
import com.milavio.data.filterresult.DupEmailsFilterResult;
import com.milavio.data.filterresult.DupPhonesFilterResult;
import com.milavio.data.filterresult.SimilarNamesFilterResult;
import com.milavio.data.merge.MergeItem;
import com.milavio.data.merge.MergeListItem;
import com.milavio.events.ToolEvent;
import com.milavio.runnables.MergeContactsRunnable;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class MergeLogic extends BaseLogic {

    private final int sameContactLimit = 2;
    /**
     * Cleared by killLogic, so the next getInstance call builds a fresh object whose maps and
     * entity lists start empty.
     */
    private static MergeLogic instance;
    /**
     * Time in milliseconds of the last completed findDuplicates. It starts at 0 and
     * clearLastRunDate sets it to -1, and didAlreadyRun treats any value not above 0 as never run.
     */
    private long lastRunTime;
    /**
     * True while findDuplicates is searching. It is set and cleared inside the same synchronized
     * block, and a call that finds it true returns at once without searching.
     */
    private boolean duplicatesSearchRunning;
    /**
     * Volatile so a write from one thread is seen by the others. resetLogic clears all of these
     * except refreshFilterList.
     */
    private volatile boolean findingDuplicates, modified, duplicatesFound, mergeEntitiesCreated, mergeActivityVisible, refreshFilterList;
    /**
     * itemsMap maps a group id to an ArrayList of MergeItem, and checkedValues maps an item id to
     * its Boolean check state. ignoreMap maps a contact id to a HashSet of ids the user chose not
     * to group with it, stored in both directions.
     */
    private volatile HashMap itemsMap, checkedValues, ignoreMap;
    /**
     * allContactsMap maps contact id to Contact and backs every id lookup. addedContactsMap
     * records ids already placed in a group during the current search. The four result maps are
     * keyed by lower-case name, phone key, email key and running index.
     */
    private volatile LinkedHashMap allContactsMap, addedContactsMap, similarNamesMap, dupContactsMap, dupPhonesMap, dupEmailsMap;
    /**
     * Built from the four result maps by createMergeEntities, one MergeEntity per group, in the
     * maps' insertion order.
     */
    private volatile ArrayList similarNamesEntities, dupContactsEntities, dupPhonesEntities, dupEmailsEntities;
    /**
     * Holds the group built by createManualMergeEntity, read by backThreadManualMergeContacts.
     */
    private volatile MergeEntity manualMergeEntity;
    /**
     * Maps a group type to the entity positions selected on the summary screen. initSelectedMap
     * must create it before any selection method runs.
     */
    private volatile HashMap<Integer, HashSet<Integer>> selectedMap;
    /**
     * resetLogic sets this to -1.
     */
    private volatile long ignoredItemFromDetailsId;
    /**
     * Largest whole-name edit distance, and also largest length difference, accepted by
     * isSimilarName. Each createSimilarNamesMap run reloads it from settings.
     */
    private int similarNameThreshold;
    /**
     * Total Levenshtein distance allowed across all fuzzy word matches in one allWordsSimilar
     * call. A value of 0 allows exact word matches only.
     */
    private int similarNameEditBudget;

    // Singleton for ui and background threads
    public static MergeLogic getInstance() {
        // Built lazily on first call, and built again after killLogic has dropped the previous
        // instance.
        if (instance == null) {
            instance = new MergeLogic();
        }
        return instance;
    }

    /**
     * The starting values equal those of accuracy setting 0 (threshold 1, budget 0).
     * createSimilarNamesMap overwrites them before they are used.
     */
    private MergeLogic() {
        similarNameThreshold = 1;
        similarNameEditBudget = 0;
        resetLogic();
    }

    /**
     * Leaves the result maps, entity lists, itemsMap, checkedValues and lastRunTime as they are.
     * Dropping ignoreMap makes its next use reload it from file. Clearing mergeEntitiesCreated
     * lets createMergeEntities build the lists again.
     */
    public void resetLogic() {
        findingDuplicates = false;
        modified = false;
        mergeEntitiesCreated = false;
        duplicatesFound = false;
        mergeActivityVisible = false;
        ignoreMap = null;
        ignoredItemFromDetailsId = -1;
    }

    /**
     * Only the static reference is cleared; code still holding the old object keeps using its
     * state.
     */
    @Override
    public void killLogic() {
        instance = null;
    }

    // Initializes the all contacts hash map
    public void initAllContactsMap(Context context) {
        // Read by contactsFromIds and by the phone and email loaders. The loaders read it without
        // a null test, so it must be loaded before any search runs.
        allContactsMap = BackThreadLogic.getInstance().getAllContactsMap(context);
    }

    /**
     * Loads the saved ignore pairs. When nothing is loaded, an empty map is created and written
     * back, so the file exists for the next load.
     */
    public void initIgnoreMap() {
        // Init the merge ignore map
        ignoreMap = (HashMap) FilesUtils.loadMergeIgnoreMapFromFile();
        if (ignoreMap == null) {
            ignoreMap = new HashMap();
            FilesUtils.saveMergeIgnoreMapToFile(ignoreMap);
        }
    }

    /**
     * A new empty map for each search, so marks left by a previous run do not hide contacts from
     * this one.
     */
    public void initAddedMap() {
        addedContactsMap = new LinkedHashMap();
    }

    /**
     * Starts an empty group-to-items map. initUiMapsMap calls this only when itemsMap is still
     * null.
     */
    public void initItemsMap() {
        itemsMap = new HashMap();
    }

    /**
     * Visits every ordered pair of distinct ids, so both directions are removed: contacts A, B and
     * C make six removeIgnorePair calls. The file is written once, after all pairs.
     */
    public void removeFromIgnoreMap(ArrayList<Contact> contacts) {
        for (Contact contact1: contacts) {
            for (Contact contact2 : contacts) {
                long id1 = contact1.getId(), id2 = contact2.getId();
                // Skips a contact paired with itself, and also two list entries that share one id.
                if (id1 == id2) {
                    continue;
                }
                // Remove the pair so these two ids are no longer ignored together
                removeIgnorePair(id1, id2);
            }
        }
        // Persist the ignore map
        FilesUtils.saveMergeIgnoreMapToFile(ignoreMap);
    }

    /**
     * Stores each pair in both directions, so [A, B] gives A to {B} and B to {A}. removeIgnoredIds
     * can then find the pair from either id.
     */
    public void addToIgnoreMap(ArrayList<Contact> contacts) {
        for (Contact contact1: contacts) {
            for (Contact contact2: contacts) {
                long id1 = contact1.getId(), id2 = contact2.getId();
                if (id1 == id2) {
                    continue;
                }
                // Add the pair so these two ids are ignored together
                addIgnorePair(id1, id2);
            }
        }
        // Persist the ignore map
        FilesUtils.saveMergeIgnoreMapToFile(ignoreMap);
    }

    /**
     * Loads the map lazily if needed. Ids are stored as boxed Long keys, each with a HashSet of
     * partner ids; putting the same set back under its key changes nothing.
     */
    private void addIgnorePair(long id1, long id2) {
        // If the map is null
        if (ignoreMap == null) {
            initIgnoreMap();
        }
        // If the id1 key exists
        HashSet ids = ignoreMap.containsKey(id1) ? (HashSet)ignoreMap.get(id1) : new HashSet();
        ids.add(id2);
        ignoreMap.put(id1, ids);
    }

    /**
     * Removes one direction only; removeFromIgnoreMap calls it for both orders of each pair.
     */
    private void removeIgnorePair(long id1, long id2) {
        // If the map is null
        if (ignoreMap == null) {
            initIgnoreMap();
        }
        // If the id1 key exists
        if (ignoreMap.containsKey(id1)) {
            HashSet ids = (HashSet) ignoreMap.get(id1);
            ids.remove(id2);
            // A key whose set becomes empty is dropped, so the map never keeps empty sets.
            if (ids.isEmpty()) {
                ignoreMap.remove(id1);
            } else {
                ignoreMap.put(id1, ids);
            }
        }
    }

    /**
     * The whole search runs under this object's monitor, so two findDuplicates calls cannot fill
     * the shared maps at the same time.
     */
    public void findDuplicates(Context context) {
        synchronized (this) {
            // Returns without searching while the flag is still set.
            if (duplicatesSearchRunning) {
                return;
            }

            Logger.e("--- start duplicates tool task ---");

            duplicatesSearchRunning = true;
            // Reloads all contacts and the ignore pairs, and empties addedContactsMap, before the
            // first search reads them.
            initFindDuplicateProcess(context);

            // Fetched once and shared by all four searches.
            LinkedHashMap<String, ContactAccount> accountsMap = AccountsLogic.getInstance().getAccountsMap(context);

            // Order matters. Each search adds ids to addedContactsMap and skips ids already in it,
            // so a contact grouped by name is not offered again by phone, email or similar name.
            initDupContactsMap(context, accountsMap);
            initDupPhonesMap(context, accountsMap);
            initDupEmailsMap(context, accountsMap);
            initSimilarNamesMap(context, accountsMap);

            // Runs after all four maps are set, because getTotalDuplicatesCount reads them.
            sendDuplicatesAnalytics();
            finishFindDuplicateProcess();

            // Stamped only when the search completes; didAlreadyRun checks this value.
            lastRunTime = System.currentTimeMillis();
            duplicatesSearchRunning = false;
            // Posted after the running flag is cleared and the entity lists exist, so listeners
            // see the final state.
            EventBus.getDefault().post(new ToolEvent(2));
        }
    }

    /**
     * The preference defaults to true, so only the first completed search stores its duplicate
     * count. The flag is then set to false, and later calls do nothing.
     */
    public void sendDuplicatesAnalytics() {
        boolean first = FilesUtils.getBooleanFromPreferences("duplicates_found_first_time", true);
        if (first) {
            FilesUtils.saveToPreferences("first_use_duplicate_count", getTotalDuplicatesCount());
            FilesUtils.saveToPreferences("duplicates_found_first_time", false);
        }
    }

    /**
     * Saves the total group count and builds the entity lists. createMergeEntities builds them
     * only while mergeEntitiesCreated is false.
     */
    public void finishFindDuplicateProcess() {
        FilesUtils.saveLastMergeValue(getTotalDuplicatesCount());
        createMergeEntities();

        duplicatesFound = true;
        findingDuplicates = false;
    }

    /**
     * Hands the merge to BackThreadLogic. Right after execute returns, it resets the account,
     * merge and background logic state and counts one user action.
     */
    public void startMergeContactsRunnable(boolean fromDetails) {
        BackThreadLogic.getInstance().execute(new MergeContactsRunnable(fromDetails));
        // Reset the logic instances
        AccountsLogic.getInstance().resetLogic();
        // MergeLogic's reset keeps itemsMap, checkedValues and the entity lists, which
        // backThreadMergeContacts reads through getCheckedEntities.
        MergeLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();

        RateLogic.getInstance().increaseUserActions();
    }

    /**
     * Marks a search as running and clears modified before the shared maps are reloaded.
     */
    public void initFindDuplicateProcess(Context context) {
        modified = false;
        findingDuplicates = true;
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
    }

    /**
     * Merges the one group in manualMergeEntity. The contacts are backed up first. Full details
     * are then loaded, because createMergedContact reads phones, emails, events and the other
     * lists from them. Handlers get code 202 whether or not a group exists, but not when no
     * account can be chosen.
     */
    public void backThreadManualMergeContacts(Context context) {
        if (manualMergeEntity != null && manualMergeEntity.getContacts() != null) {
            // Back up the contacts before merging them
            ArrayList<Long> idsForBackup = new ArrayList<>();
            for (Contact contact : manualMergeEntity.getContacts()) {
                idsForBackup.add(contact.getId());
            }
            // Backup kind 2, holding the ids of every contact in the group, taken before any
            // delete.
            BackupLogic.getInstance().backThreadBackupContacts(context, 2, idsForBackup);
            ContentResolver cr = SimplerApplication.getContext().getContentResolver();
            for (Contact contact : manualMergeEntity.getContacts()) {
                ContactsLogic.getInstance().addAllDetailsToContact(context, contact);
            }
            // Build the merged contact
            Contact mergedContact = createMergedContact(manualMergeEntity.getMergedContact().getDisplayName(), manualMergeEntity.getContacts());
            Logger.i(String.format("Merging: %s", mergedContact.getDisplayName()));
            ContactAccount mergedContactAccount = getMergedContactAccount(context, manualMergeEntity.getContacts());
            // Without a target account, nothing is deleted or inserted.
            if (mergedContactAccount == null) {
                return;
            }
            Bitmap bmp = null;
            // createMergedContact gives the new contact an id only through applyPhotoFromContacts.
            // This reads the photo of the first sorted contact that has one, before the deletes
            // below remove that contact.
            if (mergedContact.getId() != 0) {
                bmp = UiUtils.getContactSquarePhotoBitmapUiThread(mergedContact.getId(), cr);
            }
            // Delete old contacts, gather the ids to one array
            ArrayList<Long> ids = new ArrayList<>();
            // Ids of 0 are left out of the delete list.
            for (Contact contact : manualMergeEntity.getContacts()) {
                long id = contact.getId();
                if (id != 0) {
                    ids.add(id);
                }
            }
            Long[] contactsToDelete = ids.toArray(new Long[ids.size()]);
            // Deletes before inserting. The photo bitmap was captured above, so the merged contact
            // can still carry it.
            ContactsLogic.getInstance().deleteContactsById(cr, contactsToDelete);
            ContactsLogic.getInstance().insertContactToDatabase(cr, mergedContact, mergedContactAccount, bmp);
            // Counts one merge and clears the modified flag.
            ConfigurationLogic.getInstance().addMerges(1);
            setModified(false);
            notifyDataDoneAllUiHandlers(null, 202);
            return;
        }
        notifyDataDoneAllUiHandlers(null, 202);
    }

    /**
     * Merges every checked entity in turn. It sends code 1000 with progress after each group is
     * built and code 202 with totals at the end. Unlike the manual merge, it makes no backup;
     * getIdsForBackup lists the ids a caller can back up first.
     */
    public void backThreadMergeContacts(Context context) {
        ContentResolver cr = SimplerApplication.getContext().getContentResolver();
        SimplerApplication.getContext().getResources();
        // Checked entities come from itemsMap and checkedValues, so both must be filled before
        // this runs.
        ArrayList<MergeEntity> mergeItems = getCheckedEntities();
        int mergeItemsSize = mergeItems.size();
        // With no checked entities the loop never runs, so the division below never sees a zero
        // total.
        int totalProcessValue = mergeItemsSize;
        int completedProcessValue = 0;
        int mergedRemovedContactsValue = 0;
        int newContactsValue = 0;
        // Counted before any delete; the final total is derived from it.
        int oldContactsCount = ContactsLogic.getInstance().getAllContactsCount(context);
        for (final MergeEntity mergeItem : mergeItems) {
            completedProcessValue++;
            // Load all details of the contacts
            ArrayList<Contact> currentContacts = mergeItem.getContacts();
            for (Contact contact : currentContacts) {
                ContactsLogic.getInstance().addAllDetailsToContact(context, contact);
            }
            // Build the merged contact
            Contact mergedContact = createMergedContact(mergeItem.getMergedContact().getDisplayName(), mergeItem.getContacts());
            // Send current process data to user
            Bundle data = new Bundle();
            // Cast to double so the ratio is not cut to 0 by integer division. With 3 groups the
            // bar reads 33, 66, then 100.
            int progressBarValue = (int)((completedProcessValue / (double)totalProcessValue) * 100);
            data.putInt("progress_bar_value", progressBarValue);
            data.putInt("completed_process_value", completedProcessValue);
            data.putInt("total_process_value", totalProcessValue);
            // The id is the photo holder's id when a contact in the group has a photo.
            data.putLong("current_contact_id", mergedContact.getId());
            data.putString("current_contact_name", mergedContact.getDisplayName());
            // Code 1000 is sent once per group, before that group's deletes and insert start.
            notifyDataDoneAllUiHandlers(data, 1000);
            // Insert contact to database
            ContactAccount mergedContactAccount = getMergedContactAccount(context, mergeItem.getContacts());
            // Read before the sources are deleted. The id comes only from applyPhotoFromContacts,
            // as in the manual merge.
            Bitmap bmp = null;
            if (mergedContact.getId() != 0) {
                bmp = UiUtils.getContactSquarePhotoBitmapUiThread(mergedContact.getId(), cr);
            }
            // Delete old contacts, gather the ids to one array
            ArrayList<Long> ids = new ArrayList();
            for (Contact contact : mergeItem.getContacts()) {
                long id = contact.getId();
                if (id != 0) {
                    ids.add(id);
                }
            }
            Long[] contactsToDelete = ids.toArray(new Long[ids.size()]);
            ContactsLogic.getInstance().deleteContactsById(cr, contactsToDelete);
            ContactsLogic.getInstance().insertContactToDatabase(cr, mergedContact, mergedContactAccount, bmp);
            // Counts only the non-zero ids actually sent for deletion.
            mergedRemovedContactsValue += ids.size();
            newContactsValue += 1;
        }
        updateCheckedCounts();
        ConfigurationLogic.getInstance().addMerges(newContactsValue);
        setModified(false);
        Bundle data = new Bundle();
        data.putInt("merged_removed_contacts_value", mergedRemovedContactsValue);
        data.putInt("new_contacts_value", newContactsValue);
        // Expected contact count after merging: 100 contacts with two merged pairs give 100 - 4 +
        // 2 = 98.
        data.putInt("total_process_value", oldContactsCount - mergedRemovedContactsValue + newContactsValue);
        notifyDataDoneAllUiHandlers(data, 202);
    }

    // Builds a merge entity from the given contact ids
    public void createManualMergeEntity(Context context, Collection<Long> ids) {
        // Loads the contacts only if no map exists yet, so an already loaded map is reused as it
        // is.
        context.getContentResolver();
        if (allContactsMap == null) {
            initAllContactsMap(context);
        }
        manualMergeEntity = createMergedEntity(ids);
    }

    // FindDuplicatesRunnable's entry point
    public void backThreadFindDuplicates() {
        // Uses the application context, because the runnable supplies none.
        findDuplicates(SimplerApplication.getContext());
    }

    // CreateMergeEntitiesRunnable's entry point
    public void backThreadCreateMergeEntities() {
        createMergeEntities();
    }

    // Creates the merge entities for all types of duplicates
    public void createMergeEntities() {
        // Built once. A null result map yields an empty list, and the lists stay until resetLogic
        // clears the flag.
        if (!mergeEntitiesCreated) {
            dupContactsEntities = createDupContactsEntities();
            dupPhonesEntities = createDupPhonesEntities();
            dupEmailsEntities = createDupEmailsEntities();
            similarNamesEntities = createSimilarNamesEntities();
            mergeEntitiesCreated = true;
        }
    }

    // Creates the merge entity for contacts duplicates
    private ArrayList createDupContactsEntities() {
        // Each name group becomes an entity whose contacts are resolved through allContactsMap, so
        // ids missing from that map are dropped.
        ArrayList result = new ArrayList();
        if (dupContactsMap != null) {
            for (Object filterResultObject : dupContactsMap.values()) {
                DupContactsFilterResult filterResult = (DupContactsFilterResult)filterResultObject;
                MergeEntity entity = createMergedEntity(filterResult.getContactsIds());
                // Dup contacts have no duplicate value
                entity.setDuplicateValue(null);
                result.add(entity);
            }
        }
        return result;
    }

    // Creates the merge entity for phones duplicates
    private ArrayList createDupPhonesEntities() {
        ArrayList result = new ArrayList();
        if (dupPhonesMap != null) {
            for (Object filterResultObject : dupPhonesMap.values()) {
                DupPhonesFilterResult filterResult = (DupPhonesFilterResult)filterResultObject;
                MergeEntity entity = createMergedEntity(filterResult.getContactsIds());
                // The duplicate value is the raw number kept as the group's shown phone.
                entity.setDuplicateValue(filterResult.getDupValue());
                result.add(entity);
            }
        }
        return result;
    }

    // Creates the merge entity for emails duplicates
    private ArrayList createDupEmailsEntities() {
        ArrayList result = new ArrayList();
        if (dupEmailsMap != null) {
            for (Object filterResultObject : dupEmailsMap.values()) {
                DupEmailsFilterResult filterResult = (DupEmailsFilterResult)filterResultObject;
                MergeEntity entity = createMergedEntity(filterResult.getContactsIds());
                // The duplicate value is the raw address last seen for the shared email key when
                // the group last grew.
                entity.setDuplicateValue(filterResult.getDupValue());
                result.add(entity);
            }
        }
        return result;
    }

    // Creates the merge entity for similar names
    private ArrayList createSimilarNamesEntities() {
        ArrayList result = new ArrayList();
        // Each similar-names result holds exactly two ids, so each entity here has at most two
        // contacts.
        if (similarNamesMap != null) {
            for (Object filterResultObject : similarNamesMap.values()) {
                SimilarNamesFilterResult filterResult = (SimilarNamesFilterResult)filterResultObject;
                MergeEntity entity = createMergedEntity(filterResult.getContactsIds());
                // Similar names have no duplicate value
                entity.setDuplicateValue(null);
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Builds an index from each lower-case word of a display name to the contacts whose names hold
     * that word, keyed by contact id. Contacts without a structured name or a display name are
     * left out. When seperatedByAccount is true, one index spans all enabled accounts. Otherwise
     * each account is indexed on its own and the snapshots are joined with putAll: a word found in
     * several accounts keeps only the last such account's contacts, so no word group spans
     * accounts.
     */
    private LinkedHashMap groupContactsByNameWord(Context context, LinkedHashMap<String, ContactAccount> accountsMap, boolean seperatedByAccount) {
        // Each lower case name word has a LinkedHashMap of all contacts whose name contains this word, by their id
        LinkedHashMap contactsNameWordMap = new LinkedHashMap();
        ArrayList tmpContactsNameWordMap = new ArrayList();
        // Unless searching between accounts, each account is grouped on its own and the groups are joined at the end
        if (accountsMap != null) {
            if (accountsMap.values() != null) {
                for (ContactAccount account : accountsMap.values()) {
                    // Check if current account is enabled, otherwise skip it
                    if (!isAccountEnabled(context, account.getKey())) {
                        // A disabled account still adds a snapshot in per-account mode. The
                        // current map is always empty at that point, so the snapshot adds nothing.
                        if (!seperatedByAccount) {
                            tmpContactsNameWordMap.add(new LinkedHashMap(contactsNameWordMap));
                            contactsNameWordMap = new LinkedHashMap();
                        }
                        continue;
                    }
                    // Get contacts of account by ids
                    ArrayList<Contact> contactsOfAccount = contactsFromIds(account.getContactsIds());
                    for (Contact contact : contactsOfAccount) {
                        // Skip if contact is without name
                        if (!contact.hasStructuredName()) {
                            continue;
                        }
                        // Get contact display name
                        String contactDisplayName = contact.getDisplayName();
                        if (contactDisplayName == null) {
                            continue;
                        }
                        // Then split it
                        ArrayList<String> words = StringsUtils.splitDisplayName(contactDisplayName);
                        // Words come from StringsUtils.splitDisplayName. For example, Anna Lee and
                        // Anna Smith in one account both land under anna.
                        for (String word : words) {
                            // Get the word in lower cases
                            word = word.toLowerCase(Locale.getDefault());
                            LinkedHashMap contactsWithNameWord;
                            if (contactsNameWordMap.containsKey(word)) {
                                contactsWithNameWord = (LinkedHashMap) contactsNameWordMap.get(word);
                                // A contact whose name repeats a word is stored only once under
                                // that word.
                                if (!contactsWithNameWord.containsKey(contact.getId())) {
                                    contactsWithNameWord.put(contact.getId(), contact);
                                }
                            } else {
                                contactsWithNameWord = new LinkedHashMap();
                                contactsWithNameWord.put(contact.getId(), contact);
                                contactsNameWordMap.put(word, contactsWithNameWord);
                            }
                        }
                    }
                    // Snapshots this account's index and starts a fresh one for the next account.
                    if (!seperatedByAccount) {
                        tmpContactsNameWordMap.add(new LinkedHashMap(contactsNameWordMap));
                        contactsNameWordMap = new LinkedHashMap();
                    }
                }
            }
        }

        if (!seperatedByAccount) {
            contactsNameWordMap = new LinkedHashMap();
            for (Object tmpContactsNameWordMapObject : tmpContactsNameWordMap) {
                contactsNameWordMap.putAll((LinkedHashMap) tmpContactsNameWordMapObject);
            }
        }

        return contactsNameWordMap;
    }

    // Finds similar names
    public LinkedHashMap<Integer, SimilarNamesFilterResult> createSimilarNamesMap(Context context,
                                                                                  LinkedHashMap<String, ContactAccount> accountsMap, boolean seperatedByAccount) {
        // Temporary map of all similar name pairs
        LinkedHashMap<Integer, SimilarNamesFilterResult> similarNamesResults = new LinkedHashMap();
        // Needs addedContactsMap and allContactsMap loaded; the one-argument overload and
        // initFindDuplicateProcess prepare both.
        LinkedHashMap fullContactNameWordMap = groupContactsByNameWord(context, accountsMap, seperatedByAccount);
        int simNamesLoopIdx = 0;
        // Both limits come from the similar names accuracy setting. A limit of 0 turns the search
        // off and returns an empty map.
        similarNameThreshold = getSimilarNamesDistanceLimit();
        similarNameEditBudget = getSimilarNamesStrictness();
        if (similarNameThreshold == 0) {
            return similarNamesResults;
        }
        for (Object contactsWithNameWordObject : fullContactNameWordMap.values()) {
            LinkedHashMap contactsWithNameWord = (LinkedHashMap) contactsWithNameWordObject;
            // A word shared by fewer than two contacts cannot form a pair.
            if (contactsWithNameWord.size() <= 1) {
                continue;
            }
            ArrayList<Contact> contactsWithNameWordValues = new ArrayList(contactsWithNameWord.values());
            // Compares each pair once (i before ii) inside every word group. A contact can sit in
            // several word groups, but once paired it is never paired again.
            for (int i = 0; i < contactsWithNameWordValues.size(); i++) {
                Contact contact1 = contactsWithNameWordValues.get(i);
                // Contacts already grouped by this search or an earlier one are not paired again.
                if (addedContactsMap.containsKey(contact1.getId())) {
                    continue;
                }

                for (int ii = i + 1; ii < contactsWithNameWordValues.size(); ii++) {
                    Contact contact2 = contactsWithNameWordValues.get(ii);
                    // Stop comparing once either contact is already part of a result
                    if (addedContactsMap.containsKey(contact1.getId()) || addedContactsMap.containsKey(contact2.getId())) {
                        // Uses break, not continue. Once contact1 is paired, or contact2 is
                        // already grouped, contact1 is not compared with the contacts after it in
                        // this word group.
                        break;
                    }
                    // Names are lower-cased, so case alone never makes a pair. Identical names are
                    // rejected inside isSimilarName.
                    if (isSimilarName(contact1.getDisplayName().toLowerCase(Locale.getDefault()), contact2.getDisplayName().toLowerCase(Locale.getDefault()))) {
                        SimilarNamesFilterResult filterResult = new SimilarNamesFilterResult();
                        ArrayList<Long> contactIds = new ArrayList();
                        contactIds.add(contact1.getId());
                        contactIds.add(contact2.getId());
                        // The running index is a temporary name and also the map key. The final
                        // pass replaces the name with the preview contact's name.
                        filterResult.setName(String.valueOf(simNamesLoopIdx));
                        filterResult.setContactsIds(contactIds);
                        similarNamesResults.put(simNamesLoopIdx, filterResult);
                        // Both ids are marked, so neither joins another pair.
                        addedContactsMap.put(contact1.getId(), contact1.getId());
                        addedContactsMap.put(contact2.getId(), contact2.getId());
                        simNamesLoopIdx += 1;
                    }
                }
            }
        }

        // Init the final results map
        LinkedHashMap<Integer, SimilarNamesFilterResult> finalResults = new LinkedHashMap<>();
        for (Map.Entry<Integer, SimilarNamesFilterResult> entry : similarNamesResults.entrySet()) {
            int key = entry.getKey();
            SimilarNamesFilterResult similarNamesFilterResult = entry.getValue();
            // Filter out ignored ids
            ArrayList<Long> contactsIds = similarNamesFilterResult.getContactsIds();
            // An ignore entry for the pair removes one of the two ids, leaving one id, so the pair
            // fails the check below and is dropped.
            removeIgnoredIds(contactsIds);
            // If there are less than 2 ids left, don't show on list
            if (contactsIds.size() > 1) {
                similarNamesFilterResult.setContactsIds(contactsIds);
                // Collect the contact names to be used for the indication in the list
                ArrayList<Contact> contactsValues = contactsFromIds(contactsIds);
                // Skips groups whose ids no longer resolve in allContactsMap.
                if (contactsValues == null || contactsValues.isEmpty()) {
                    continue;
                }
                // The preview is the first contact with a photo, else the first contact. Its
                // display name becomes the group name.
                Contact previewContact = null;
                for (Contact contact : contactsValues) {
                    similarNamesFilterResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                if (previewContact == null) {
                    previewContact = contactsValues.get(0);
                }
                similarNamesFilterResult.setPreviewContactId(previewContact.getId());
                similarNamesFilterResult.setHasPhoto(previewContact.hasPhoto());
                similarNamesFilterResult.setName(previewContact.getDisplayName());
                finalResults.put(key, similarNamesFilterResult);
            }
        }
        return finalResults;
    }

    /**
     * Delegates to SettingsLogic. All four searches skip accounts that it reports as disabled.
     */
    private boolean isAccountEnabled(Context context, String accountKey) {
        return SettingsLogic.getInstance().isAccountEnabled(context, accountKey);
    }

    // Checks if a similar name
    private boolean isSimilarName(String name1, String name2) {
        // Exactly equal names return false, so this search only pairs names that differ.
        if (name1.equals(name2)) {
            return false;
        }
        ArrayList<String> nameWords1 = StringsUtils.splitDisplayName(name1), nameWords2 = StringsUtils.splitDisplayName(name2);
        // The cheap length check comes first. With threshold 1, jon smith and john smith differ in
        // length by 1, have 2 words each and a Levenshtein distance of 1, so they are similar.
        int nameLengthDistance = Math.abs(name1.length() - name2.length());
        // Whole names with the same number of words and a small edit distance are similar
        if (nameLengthDistance <= similarNameThreshold && nameWords1.size() == nameWords2.size() && StringsUtils.getLevenshteinDistance(name1, name2) <= similarNameThreshold) {
            return true;
        }

        // Otherwise compare word by word, the shorter name first
        if (nameWords1.size() < nameWords2.size()) {
            // The name with fewer words goes first, because every word of the first list must find
            // a partner in the second.
            return allWordsSimilar(nameWords1, nameWords2);
        }

        // Also reached when the word counts are equal; name2's words are then treated as the
        // shorter list.
        return allWordsSimilar(nameWords2, nameWords1);
    }

    // Checks if all name words are similar
    private boolean allWordsSimilar(ArrayList<String> shorterNameWords, ArrayList<String> longerNameWords) {
        // Records words already used in a match, by string value, so a word is not matched twice.
        ArrayList<String> allMatchingWordsSubStrings = new ArrayList();
        // Single-word names never match word by word; only the whole-name check can pair them.
        if (shorterNameWords.size() < 2 || longerNameWords.size() < 2) {
            return false;
        }
        // Running total of edit distance spent on fuzzy word matches for this name pair.
        int similarNameEditDistanceTotal = 0;
        for (String shorterNameWord: shorterNameWords) {
            boolean wordIsMatching = false;
            for (String longerNameWord: longerNameWords) {
                // Both checks compare by value. A word repeated in the shorter name therefore
                // finds no candidate the second time, and the pair fails.
                if (allMatchingWordsSubStrings.contains(longerNameWord) || allMatchingWordsSubStrings.contains(shorterNameWord)) {
                    // Skip words that are already matched
                    continue;
                }
                // Each word of the shorter name must match some word of the longer name
                if (shorterNameWord.equals(longerNameWord)) {
                    wordIsMatching = true;
                    allMatchingWordsSubStrings.add(shorterNameWord);
                    allMatchingWordsSubStrings.add(longerNameWord);
                } else if (similarNameEditDistanceTotal < similarNameEditBudget) {
                    // A fuzzy match is tried only while budget remains. With budget 1, jon against
                    // john costs 1 and fits; after that only exact words can match.
                    int distance = StringsUtils.getLevenshteinDistance(shorterNameWord, longerNameWord);
                    int combined = similarNameEditDistanceTotal + distance;
                    // A candidate whose distance would push the total past the budget is passed
                    // over, and the next longer word is tried.
                    if (combined <= similarNameEditBudget) {
                        wordIsMatching = true;
                        similarNameEditDistanceTotal = combined;
                        allMatchingWordsSubStrings.add(shorterNameWord);
                        allMatchingWordsSubStrings.add(longerNameWord);
                    }
                }
                if (wordIsMatching) {
                    break;
                }
            }

            // One unmatched shorter word rejects the pair. With budget 0, anna lee fits anna marie
            // lee, but anna lee does not fit ana marie lee.
            if (!wordIsMatching) {
                return false;
            }
        }

        return true;
    }

    // Finds duplicate contacts / phones / emails / similar names with freshly loaded maps
    public LinkedHashMap<String, DupContactsFilterResult> createDupContactsMap(Context context) {
        // Standalone entry. It empties addedContactsMap, so unlike findDuplicates its result is
        // not narrowed by the other searches. It reads the between-accounts setting for the search
        // mode.
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        return createDupContactsMap(context, AccountsLogic.getInstance().getAccountsMap(context), SettingsLogic.getInstance().getBetweenAccounts());
    }

    public LinkedHashMap<String, DupPhonesFilterResult> createDupPhonesMap(Context context) {
        // Same fresh setup as the one-argument duplicate contacts search, applied to phones.
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        return createDupPhonesMap(context, AccountsLogic.getInstance().getAccountsMap(context), SettingsLogic.getInstance().getBetweenAccounts());
    }

    public LinkedHashMap<String, DupEmailsFilterResult> createDupEmailsMap(Context context) {
        // Same fresh setup as the one-argument duplicate contacts search, applied to emails.
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        return createDupEmailsMap(context, AccountsLogic.getInstance().getAccountsMap(context), SettingsLogic.getInstance().getBetweenAccounts());
    }

    public LinkedHashMap<Integer, SimilarNamesFilterResult> createSimilarNamesMap(Context context) {
        // Same fresh setup, applied to similar names. The accuracy setting is read inside the
        // search.
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        return createSimilarNamesMap(context, AccountsLogic.getInstance().getAccountsMap(context), SettingsLogic.getInstance().getBetweenAccounts());
    }

    /**
     * Groups contacts whose display names match case-insensitively. The first contact of a name is
     * stored only in the lookup map. A contact joining it is marked as added and puts the group
     * into the results under the lower-case name.
     */
    public LinkedHashMap<String, DupContactsFilterResult> createDupContactsMap(Context context, LinkedHashMap<String, ContactAccount> accountsMap, boolean seperatedByAccount) {
        // This LinkedHashMap is created every time this function is called
        LinkedHashMap duplicateNamesMap = new LinkedHashMap();
        // Per-account snapshots of duplicateNamesMap, joined after the loop when
        // seperatedByAccount is false.
        ArrayList tmpDuplicateNamesMap = new ArrayList();
        // Lower case contact names and their filter results
        LinkedHashMap uniqueNamesMap = new LinkedHashMap();
        // Unless searching between accounts, each account is searched on its own and the results are joined at the end
        if (accountsMap != null) {
            // Accounts are visited in accountsMap order, and contacts in the order contactsFromIds
            // returns them.
            for (ContactAccount account : accountsMap.values()) {
                if (isAccountEnabled(context, account.getKey())) {
                    // Get contacts of account by ids
                    ArrayList<Contact> contactsOfAccount = contactsFromIds(account.getContactsIds());
                    for (Contact contact : contactsOfAccount) {
                        // Ids marked by an earlier group or search are skipped.
                        long id = contact.getId();
                        // Skip if currentContact added
                        if (addedContactsMap.containsKey(id)) {
                            continue;
                        }
                        // Get contact display name
                        String contactDisplayName = contact.getDisplayName();
                        if (contactDisplayName == null) {
                            continue;
                        }
                        // Lowercase the name for the lookup
                        String lowerCaseName = contactDisplayName.toLowerCase(Locale.getDefault());

                        // Check if Map already contains anotherContact with this name
                        if (uniqueNamesMap.containsKey(lowerCaseName)) {
                            DupContactsFilterResult dr = (DupContactsFilterResult) uniqueNamesMap.get(lowerCaseName);
                            ArrayList<Long> samePersonIds = dr.getContactsIds();
                            // Keeps a contact seen again under another account from forming a
                            // group with itself. The id is found, the list stays at one id, and no
                            // result is made.
                            boolean idFound = false;
                            for (long contactId : samePersonIds) {
                                if (contactId == id) {
                                    idFound = true;
                                    break;
                                }
                            }
                            if (!idFound) {
                                // If contactsId is not found, we found dup names
                                samePersonIds.add(id);
                            }

                            // Validate dup contacts count
                            if (samePersonIds.size() > 1) {
                                // Putting the same object again keeps its first position in the
                                // LinkedHashMap, and the group grows in place. Dana, dana and DANA
                                // end up under dana with three ids.
                                duplicateNamesMap.put(lowerCaseName, dr);
                                addedContactsMap.put(id, id);
                            }
                        } else {
                            // First contact with this name. It waits in uniqueNamesMap and is
                            // never itself marked as added.
                            DupContactsFilterResult dr = new DupContactsFilterResult();
                            ArrayList<Long> samePersonIds = new ArrayList();
                            samePersonIds.add(id);
                            dr.setContactsIds(samePersonIds);
                            uniqueNamesMap.put(lowerCaseName, dr);
                            // Name is added to the results once another contact shares it
                        }
                    }
                }

                // Runs for disabled accounts too. Each account's groups are snapshotted and both
                // maps restart, so names only match within one account.
                if (!seperatedByAccount) {
                    tmpDuplicateNamesMap.add(new LinkedHashMap(duplicateNamesMap));
                    duplicateNamesMap = new LinkedHashMap();
                    uniqueNamesMap = new LinkedHashMap();
                }
            }

            // For a name present in several snapshots, putAll keeps the group from the last
            // account.
            if (!seperatedByAccount) {
                duplicateNamesMap = new LinkedHashMap();
                for (Object tmpDuplicateNamesMapObject : tmpDuplicateNamesMap) {
                    duplicateNamesMap.putAll((LinkedHashMap)tmpDuplicateNamesMapObject);
                }
            }
        }

        // Init the final results map
        LinkedHashMap<String, DupContactsFilterResult> finalResults = new LinkedHashMap();
        for (Map.Entry<String, DupContactsFilterResult> entry : (Set<Map.Entry<String, DupContactsFilterResult>>)duplicateNamesMap.entrySet()) {
            String key = entry.getKey();
            DupContactsFilterResult duplicateResult = entry.getValue();
            // Filter out ignored ids
            ArrayList<Long> contactsIds = duplicateResult.getContactsIds();
            // Ignore pairs strip ids before the size check. A pair with an ignore entry loses one
            // id and is dropped.
            removeIgnoredIds(contactsIds);
            // If there are less than 2 ids left, don't show on list
            if (contactsIds.size() > 1) {
                duplicateResult.setContactsIds(contactsIds);
                // Collect the contact names to be used for the indication in the list
                ArrayList<Contact> contactsValues = contactsFromIds(contactsIds);
                Contact previewContact = null;
                for (Contact contact : contactsValues) {
                    duplicateResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                // When no contact has a photo, the first resolved contact is the preview.
                if (previewContact == null) {
                    previewContact = contactsValues.get(0);
                }
                duplicateResult.setPreviewContactId(previewContact.getId());
                duplicateResult.setHasPhoto(previewContact.hasPhoto());
                // The group's shown name is the preview contact's display name, not the lower-case
                // key.
                duplicateResult.setName(previewContact.getDisplayName());
                finalResults.put(key, duplicateResult);
            }
        }
        return finalResults;
    }

    /**
     * Resolves ids through allContactsMap in the given order, silently dropping ids the map lacks.
     * A null collection gives an empty list. Any exception, such as a map that is not loaded, is
     * printed and ends the lookup with what was collected so far.
     */
    private ArrayList contactsFromIds(Collection<Long> ids) {
        ArrayList result = new ArrayList();
        if (ids != null) {
            try {
                for (long contactId : ids) {
                    if (allContactsMap.containsKey(contactId)) {
                        result.add(allContactsMap.get(contactId));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Duplicate Emails
     */
    public LinkedHashMap<String, DupEmailsFilterResult> createDupEmailsMap(Context context, LinkedHashMap<String, ContactAccount> accountsMap, boolean seperatedByAccount) {
        // All email rows are read in one query up front, keyed by contact id.
        ContentResolver cr = context.getContentResolver();
        // Map of contact id to all of its emails
        HashMap<Long, ArrayList<String>> contactsEmailsMap = loadEmailsByContactId(cr);
        String emailAddressKey;
        // Email key to its group, added once two different contacts share the key.
        LinkedHashMap duplicateEmailsMap = new LinkedHashMap();
        ArrayList tmpDuplicateEmailsMap = new ArrayList();
        // Email and the list of contacts who own it
        LinkedHashMap uniqueEmailsMap = new LinkedHashMap();
        // Email key and the display email
        HashMap<String, String> emailsDisplayMap = new HashMap();
        // Unless searching between accounts, each account is searched on its own and the results are joined at the end
        if (accountsMap != null && accountsMap.values() != null) {
            for (ContactAccount account : accountsMap.values()) {
                if (isAccountEnabled(context, account.getKey())) {
                    // Get contacts of account by ids
                    ArrayList<Contact> contactsOfAccount = contactsFromIds(account.getContactsIds());
                    for (Contact contact : contactsOfAccount) {
                        long id = contact.getId();
                        // Skip if the contact has no emails or was already added to a result
                        if (!contactsEmailsMap.containsKey(id) || addedContactsMap.containsKey(id)) {
                            continue;
                        }
                        // Get contact emails
                        ArrayList<String> contactEmails = contactsEmailsMap.get(id);
                        // Loop through all contact's emails
                        for (String contactEmailAddress : contactEmails) {
                            // StringsUtils builds the comparison key; addresses it returns no key
                            // for are skipped.
                            emailAddressKey = StringsUtils.getEmailAddressMapKey(contactEmailAddress);
                            if (emailAddressKey == null) {
                                continue;
                            }
                            // Keeps the raw address last seen for each key; it becomes the group's
                            // shown duplicate value.
                            emailsDisplayMap.put(emailAddressKey, contactEmailAddress);

                            // Check if Map already contains anotherContact with this email
                            if (uniqueEmailsMap.containsKey(emailAddressKey)) {
                                // Another contact already owns this key.
                                DupEmailsFilterResult dr = (DupEmailsFilterResult) uniqueEmailsMap.get(emailAddressKey);
                                // Check if the contact's id or name is already in this group
                                boolean sameNameFound = false;
                                // A contact is kept out of the group when its id, or its non-empty
                                // display name, is already there. Two same-named contacts sharing
                                // an email therefore do not form an email group.
                                ArrayList<Contact> tmpDupContacts = contactsFromIds(dr.getContactsIds());
                                for (Contact tmpContact : tmpDupContacts) {
                                    String tmpContactName = contact.getDisplayName(), tmpDupContactName = tmpContact.getDisplayName();
                                    if (tmpContactName != null && tmpDupContactName != null && !tmpContactName.isEmpty() && !tmpDupContactName.isEmpty()) {
                                        if (tmpDupContactName.equals(tmpContactName)) {
                                            sameNameFound = true;
                                            break;
                                        }
                                    }
                                    if (tmpContact.getId() == id || sameNameFound) {
                                        sameNameFound = true;
                                        break;
                                    }
                                }
                                // Add the contact only if neither its id nor its name is in the group yet
                                if (!sameNameFound) {
                                    // The contact's remaining emails are still checked, so one
                                    // contact can join more than one email group.
                                    dr.getContactsIds().add(id);
                                }

                                // Validate dup contacts count
                                if (dr.getContactsIds().size() > 1) {
                                    // Add dup value
                                    dr.setDupValue(emailsDisplayMap.get(emailAddressKey));
                                    // Add dup entry
                                    duplicateEmailsMap.put(emailAddressKey, dr);
                                    // Mark the contact as added
                                    addedContactsMap.put(id, id);
                                }
                            } else {
                                // First owner of this key. Its group is named by the key, and it
                                // is not marked as added.
                                DupEmailsFilterResult dr = new DupEmailsFilterResult();
                                // Add filter name
                                dr.setName(emailAddressKey);
                                ArrayList<Long> contactIds = new ArrayList();
                                contactIds.add(contact.getId());
                                dr.setContactsIds(contactIds);
                                uniqueEmailsMap.put(emailAddressKey, dr);
                                // Email is added to the results once another contact shares it
                            }
                        }
                    }
                }

                // Resets both maps after every account, disabled ones included, so in this mode
                // emails only match inside one account.
                if (!seperatedByAccount) {
                    tmpDuplicateEmailsMap.add(new LinkedHashMap(duplicateEmailsMap));
                    duplicateEmailsMap = new LinkedHashMap();
                    uniqueEmailsMap = new LinkedHashMap();
                }
            }

            // For a key found in several accounts, the last account's group wins.
            if (!seperatedByAccount) {
                duplicateEmailsMap = new LinkedHashMap();
                for (Object tmpDuplicateEmailsMapObject : tmpDuplicateEmailsMap) {
                    duplicateEmailsMap.putAll((LinkedHashMap)tmpDuplicateEmailsMapObject);
                }
            }
        }

        // Init the final results map
        LinkedHashMap<String, DupEmailsFilterResult> finalResults = new LinkedHashMap();
        for (Map.Entry<String, DupEmailsFilterResult> entry : (Set<Map.Entry<String, DupEmailsFilterResult>>)duplicateEmailsMap.entrySet()) {
            String key = entry.getKey();
            DupEmailsFilterResult duplicateResult = entry.getValue();
            // Filter out ignored ids
            ArrayList<Long> contactsIds = duplicateResult.getContactsIds();
            // As in the name search, an ignore entry removes one id of a pair, which then fails
            // the two-id check.
            removeIgnoredIds(contactsIds);
            // If there are less than 2 ids left, don't show on list
            if (contactsIds.size() > 1) {
                duplicateResult.setContactsIds(contactsIds);
                // Collect the contact names to be used for the indication in the list
                ArrayList<Contact> contactsValues = contactsFromIds(contactsIds);
                Contact previewContact = null;
                for (Contact contact : contactsValues) {
                    duplicateResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                if (previewContact == null) {
                    previewContact = contactsValues.get(0);
                }
                duplicateResult.setPreviewContactId(previewContact.getId());
                duplicateResult.setHasPhoto(previewContact.hasPhoto());
                // The group keeps the email key as its name, set at creation and not replaced
                // here.
                finalResults.put(key, duplicateResult);
            }
        }
        return finalResults;
    }

    /**
     * Duplicate Phones
     */
    public LinkedHashMap<String, DupPhonesFilterResult> createDupPhonesMap(Context context, LinkedHashMap<String, ContactAccount> accountsMap, boolean seperatedByAccount) {
        // All phone rows are read once. The loader already leaves out contacts missing from
        // allContactsMap.
        ContentResolver cr = context.getContentResolver();
        // Map of contact id to all of its phones
        HashMap<Long, ArrayList<String>> contactsPhonesMap = loadPhonesByContactId(cr);
        String phoneNumberKey;
        // Phone key to DupPhonesFilterResult, filled after all accounts are scanned.
        LinkedHashMap finalResult = new LinkedHashMap();
        // Per-account snapshots, each holding only keys with two or more owners.
        ArrayList tmpFinalResult = new ArrayList();

        // Phone number key and the map of contact ids who own it
        // <phonekey, <contactId, contactId>>
        LinkedHashMap duplicatePhonesMap = new LinkedHashMap();
        // Phone key and the display phone
        HashMap<String, String> contactsPhones = new HashMap();
        // Unless searching between accounts, each account is searched on its own and the results are joined at the end
        if (accountsMap != null && accountsMap.values() != null) {
            for (ContactAccount account : accountsMap.values()) {
                if (isAccountEnabled(context, account.getKey())) {
                    // Get ids of account
                    ArrayList<Long> contactIds = account.getContactsIds();
                    // Works on raw ids. Ids without phones, including those not in allContactsMap,
                    // fail the contactsPhonesMap check and are skipped.
                    for (long contactId : contactIds) {
                        // Skip if the contact has no phones or was already added to a result
                        if (!contactsPhonesMap.containsKey(contactId) || addedContactsMap.containsKey(contactId)) {
                            continue;
                        }
                        ArrayList<String> contactPhones = contactsPhonesMap.get(contactId);
                        for (String contactPhoneNumber : contactPhones) {
                            // StringsUtils builds the comparison key from the number and the
                            // argument 9. Null keys and keys under 5 characters are ignored.
                            phoneNumberKey = StringsUtils.getPhoneNumberMapKey(contactPhoneNumber, 9);
                            if (phoneNumberKey == null || phoneNumberKey.length() < 5) { // invalid phone number to judge upon
                                continue;
                            }
                            // Last raw number seen for each key, used later as the group's name
                            // and duplicate value.
                            contactsPhones.put(phoneNumberKey, contactPhoneNumber);

                            // Check if Map already contains anotherContact with this phone
                            if (duplicatePhonesMap.containsKey(phoneNumberKey)) {
                                LinkedHashMap<Long, Long> contactsIdMap = (LinkedHashMap<Long, Long>) duplicatePhonesMap.get(phoneNumberKey);
                                // A contact new to the key joins it and the phone loop breaks, so
                                // a contact joins at most one phone group per pass. A key seen for
                                // the first time does not break. A second phone of the same
                                // contact with the same key is ignored.
                                if (!contactsIdMap.containsKey(contactId)) {
                                    contactsIdMap.put(contactId, contactId);
                                    // Mark all ids as added once the group first reaches two entries
                                    if (contactsIdMap.size() == 2) {
                                        // When the second owner arrives, the first owner is marked
                                        // too, so neither is offered by later accounts or later
                                        // searches.
                                        for (long id : contactsIdMap.values()) {
                                            addedContactsMap.put(id, id);
                                        }
                                    }
                                    // Add current contact id
                                    addedContactsMap.put(contactId, contactId);

                                    // No need to loop for same contact duplications
                                    break;
                                }
                            } else {
                                // First owner of this key. The entry stays a single-id map until
                                // another contact shares the number.
                                LinkedHashMap<Long, Long> uniqueMap = new LinkedHashMap<>();
                                uniqueMap.put(contactId, contactId);
                                duplicatePhonesMap.put(phoneNumberKey, uniqueMap);
                                // Phone is added to the results once another contact shares it
                            }
                        }
                    }
                }

                if (!seperatedByAccount) {
                    // Only this account's shared phones are kept, so a phone seen once here
                    // cannot replace another account's group when the snapshots are joined.
                    LinkedHashMap accountDuplicates = new LinkedHashMap(duplicatePhonesMap);
                    accountDuplicates.values().removeIf(contactsIdMap -> ((LinkedHashMap) contactsIdMap).size() < 2);
                    tmpFinalResult.add(accountDuplicates);
                    finalResult = new LinkedHashMap();
                    duplicatePhonesMap = new LinkedHashMap();
                }
            }

            // When one key has groups in several accounts, the last account's group replaces the
            // earlier ones.
            if (!seperatedByAccount) {
                duplicatePhonesMap = new LinkedHashMap();
                for (Object tmpFinalResultObject : tmpFinalResult) {
                    duplicatePhonesMap.putAll((LinkedHashMap)tmpFinalResultObject);
                }
            }
        }

        // Check for duplicates
        String contactPhoneKey;
        for (Map.Entry<String, LinkedHashMap<Long, Long>> entry : (Set<Map.Entry<String, LinkedHashMap<Long, Long>>>) duplicatePhonesMap.entrySet()) {
            LinkedHashMap<Long, Long> contactPhonesMap = entry.getValue();
            contactPhoneKey = entry.getKey();
            // In between-accounts mode, single-owner keys are still present and are dropped here.
            if (contactPhonesMap.size() > 1) {
                DupPhonesFilterResult dr = new DupPhonesFilterResult();
                // Add filter name
                dr.setName(contactsPhones.get(contactPhoneKey));
                // Copy all ids
                ArrayList<Long> contactIds = new ArrayList();
                // Ids keep the order in which contacts joined the key.
                contactIds.addAll(contactPhonesMap.values());
                dr.setContactsIds(contactIds);
                // Add dup value
                dr.setDupValue(contactsPhones.get(contactPhoneKey));
                // Add dup entry
                finalResult.put(contactPhoneKey, dr);
            }
        }

        // Init the final results map
        LinkedHashMap<String, DupPhonesFilterResult> results = new LinkedHashMap();
        for (Map.Entry<String, DupPhonesFilterResult> entry : (Set<Map.Entry<String, DupPhonesFilterResult>>)finalResult.entrySet()) {
            String key = entry.getKey();
            DupPhonesFilterResult filterResult = entry.getValue();
            // Filter out ignored ids
            ArrayList<Long> contactIds = filterResult.getContactsIds();
            // An ignore entry removes one id of a pair, which then fails the two-id check.
            removeIgnoredIds(contactIds);
            // If there are less than 2 ids left, don't show on list
            if (contactIds.size() > 1) {
                filterResult.setContactsIds(contactIds);
                // Collect the contact names
                ArrayList<Contact> contactsValues = contactsFromIds(contactIds);
                if (contactsValues == null || contactsValues.isEmpty()) {
                    continue;
                }
                Contact previewContact = null;
                for (Contact contact : contactsValues) {
                    filterResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                if (previewContact == null) {
                    previewContact = contactsValues.get(0);
                }
                filterResult.setPreviewContactId(previewContact.getId());
                filterResult.setHasPhoto(previewContact.hasPhoto());
                // The group name stays the raw number set above.
                results.put(key, filterResult);
            }
        }
        return results;
    }

    // Reads the checked count of each group
    private void updateCheckedCounts() {
        if (dupContactsEntities != null) {
            getCheckedItemsInGroupCount(0L);
            dupContactsEntities.size();
        }
        if (dupPhonesEntities != null) {
            getCheckedItemsInGroupCount(1L);
            dupPhonesEntities.size();
        }
        if (dupEmailsEntities != null) {
            getCheckedItemsInGroupCount(2L);
            dupEmailsEntities.size();
        }
        if (similarNamesEntities != null) {
            getCheckedItemsInGroupCount(3L);
            similarNamesEntities.size();
        }
    }

    // Builds the merged contact with all details of the given contacts
    public Contact createMergedContact(String displayName, Collection<Contact> contactsToMerge) {
        // Its id is set only by applyPhotoFromContacts.
        Contact contact = new Contact();
        // Sorted on a copy, so the caller's collection keeps its order. Every first-found field
        // below comes from the contact that sorts first under MostContactedComparator.
        ArrayList<Contact> contacts = new ArrayList<>(contactsToMerge);
        Collections.sort(contacts, new MostContactedComparator());
        // A display name passed in wins over any source contact's name.
        contact.setDisplayName(pickDisplayName(displayName, contacts));
        applyPhotoFromContacts(contact, contacts);
        contact.setJobTitle(firstJobTitle(contacts));
        contact.setCompany(firstCompany(contacts));
        // Phones are unique by phone key, emails by lower-case address, and IMs, addresses and
        // websites by lower-case value. Phones and emails give an empty list when none exist; the
        // other three give null.
        contact.setPhones(collectUniquePhones(contacts));
        // Derived from the merged list, so the flag matches what will be written.
        contact.setHasPhones(!contact.getPhones().isEmpty());
        contact.setEmails(collectUniqueEmails(contacts));
        contact.setFavorite(anyFavorite(contacts));
        // Keeps every non-birthday event and only the first birthday.
        contact.setEvents(collectEvents(contacts));
        contact.setIm(collectUniqueIms(contacts));
        contact.setAddresses(collectUniqueAddresses(contacts));
        contact.setWebsites(collectUniqueWebsites(contacts));
        contact.setNotes(mergeNotes(contacts));
        return contact;
    }

    // Create entity data from list of ids
    public MergeEntity createMergedEntity(Collection<Long> ids) {
        // A preview only. Unlike createMergedContact, it copies no phones, emails or notes; those
        // are gathered at merge time, after full details are loaded.
        Contact contact = new Contact();
        ArrayList<Contact> contacts = contactsFromIds(ids);
        Collections.sort(contacts, new MostContactedComparator());
        // Use the most contacted contact's id
        if (!contacts.isEmpty()) {
            // Starts with the first sorted contact's id; applyPhotoFromContacts below replaces it
            // when some contact has a photo.
            contact.setId(contacts.get(0).getId());
        }
        // Null means no name was given, so the name comes from the contacts. Empty ids give a null
        // name and an entity with no contacts.
        contact.setDisplayName(pickDisplayName(null, contacts));
        applyPhotoFromContacts(contact, contacts);
        contact.setJobTitle(firstJobTitle(contacts));
        contact.setCompany(firstCompany(contacts));
        MergeEntity dualEntity = new MergeEntity();
        dualEntity.setContacts(contacts);
        dualEntity.setMergedContact(contact);
        return dualEntity;
    }

    // Returns the given name if set, else the first non-empty structured display name,
    // else the first non-empty display name.
    private String pickDisplayName(String manual, ArrayList<Contact> sortedContactsByMostContacted) {
        // The given name is returned as it is, even when empty. Example: sorted contacts named 555
        // 1234 without a structured name and Ann with one give Ann.
        if (manual != null) return manual;
        for (Contact candidate : sortedContactsByMostContacted) {
            String name = candidate.getDisplayName();
            if (name != null && !name.isEmpty() && candidate.hasStructuredName()) {
                return name;
            }
        }
        // Fallback when no contact has a structured name. Returns null only when every name is
        // null or empty.
        for (Contact candidate : sortedContactsByMostContacted) {
            String name = candidate.getDisplayName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    // Copy id + lookup key from the first contact that holds a photo.
    private void applyPhotoFromContacts(Contact target, ArrayList<Contact> contacts) {
        // Cleared first. When no contact has a photo, the target keeps its current id and lookup
        // key.
        target.setHasPhoto(false);
        for (Contact candidate : contacts) {
            if (candidate.hasPhoto()) {
                target.setId(candidate.getId());
                target.setLookupKey(candidate.getLookupKey());
                target.setHasPhoto(true);
                return;
            }
        }
    }

    /**
     * Returns the first non-empty job title in list order, or null.
     */
    private String firstJobTitle(ArrayList<Contact> contacts) {
        for (Contact candidate : contacts) {
            String jobTitle = candidate.getJobTitle();
            if (jobTitle != null && !jobTitle.isEmpty()) {
                return jobTitle;
            }
        }
        return null;
    }

    // Pick the first non-empty company name across the dupes (sources are sorted
    // most-contacted-first by the caller).
    private String firstCompany(ArrayList<Contact> sortedContacts) {
        for (Contact candidate : sortedContacts) {
            String company = candidate.getCompany();
            if (company != null && !company.isEmpty()) {
                return company;
            }
        }
        return null;
    }

    private ArrayList<ContactPhone> collectUniquePhones(ArrayList<Contact> contacts) {
        ArrayList<ContactPhone> result = new ArrayList<>();
        for (Contact currentContact : contacts) {
            // Skips contacts flagged as having no phones, as well as those whose phone list was
            // not loaded.
            if (!currentContact.hasPhones() || currentContact.getPhones() == null) {
                continue;
            }
            for (ContactPhone currentEntityContactPhone : currentContact.getPhones()) {
                // The first occurrence wins, so the number as written on the earliest sorted
                // contact is kept. Numbers without a key are never added.
                if (isPhoneUnique(result, currentEntityContactPhone)) {
                    result.add(currentEntityContactPhone);
                }
            }
        }
        return result;
    }

    /**
     * Same pattern as phones, compared by lower-case address.
     */
    private ArrayList<ContactEmail> collectUniqueEmails(ArrayList<Contact> contacts) {
        ArrayList<ContactEmail> result = new ArrayList<>();
        for (Contact currentContact : contacts) {
            if (currentContact.getEmails() == null) {
                continue;
            }
            for (ContactEmail currentEntityContactEmail : currentContact.getEmails()) {
                if (isEmailUnique(result, currentEntityContactEmail)) {
                    result.add(currentEntityContactEmail);
                }
            }
        }
        return result;
    }

    /**
     * The merged contact is a favorite if any source contact is.
     */
    private boolean anyFavorite(ArrayList<Contact> contacts) {
        for (Contact currentContact : contacts) {
            if (currentContact.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<ContactEvent> collectEvents(ArrayList<Contact> contacts) {
        ArrayList<ContactEvent> result = new ArrayList<>();
        // Tracks whether a birthday is already kept, so only the first sorted contact's birthday
        // survives. Every other event is kept, duplicates included.
        boolean birthdayInArrayList = false;
        for (Contact currentContact : contacts) {
            if (!currentContact.hasEvents()) {
                continue;
            }
            for (ContactEvent currentEntityContactEvent : currentContact.getEvents()) {
                // Only 1 birthday event
                if (currentEntityContactEvent.isBirthday()) {
                    if (!birthdayInArrayList) {
                        result.add(currentEntityContactEvent);
                        birthdayInArrayList = true;
                    }
                } else {
                    result.add(currentEntityContactEvent);
                }
            }
        }
        return result;
    }

    private ArrayList<ContactIm> collectUniqueIms(ArrayList<Contact> contacts) {
        ArrayList<ContactIm> result = new ArrayList<>();
        for (Contact currentContact : contacts) {
            if (currentContact.getIm() == null) {
                continue;
            }
            for (ContactIm currentEntityContactIm : currentContact.getIm()) {
                boolean isUniqueIm = true;
                for (ContactIm addedIm : result) {
                    // Case-insensitive comparison, using the default locale.
                    if (addedIm.getValue().toLowerCase(Locale.getDefault()).equals(currentEntityContactIm.getValue().toLowerCase(Locale.getDefault()))) {
                        isUniqueIm = false;
                        break;
                    }
                }
                if (isUniqueIm) {
                    result.add(currentEntityContactIm);
                }
            }
        }
        // Null rather than an empty list when no contact has an IM.
        return result.isEmpty() ? null : result;
    }

    private ArrayList<ContactAddress> collectUniqueAddresses(ArrayList<Contact> contacts) {
        ArrayList<ContactAddress> result = new ArrayList<>();
        for (Contact currentContact : contacts) {
            if (currentContact.getAddresses() == null) {
                continue;
            }
            for (ContactAddress currentEntityContactAddress : currentContact.getAddresses()) {
                boolean isUniqueAddress = true;
                for (ContactAddress addedAddress : result) {
                    if (addedAddress.getAddress().toLowerCase(Locale.getDefault()).equals(currentEntityContactAddress.getAddress().toLowerCase(Locale.getDefault()))) {
                        isUniqueAddress = false;
                        break;
                    }
                }
                if (isUniqueAddress) {
                    result.add(currentEntityContactAddress);
                }
            }
        }
        // Null when no contact has an address.
        return result.isEmpty() ? null : result;
    }

    private ArrayList<String> collectUniqueWebsites(ArrayList<Contact> contacts) {
        ArrayList<String> result = new ArrayList<>();
        for (Contact currentContact : contacts) {
            if (currentContact.getWebsites() == null) {
                continue;
            }
            for (String currentEntityWebsite : currentContact.getWebsites()) {
                boolean isUniqueWebsite = true;
                for (String addedWebsite : result) {
                    if (addedWebsite.toLowerCase(Locale.getDefault()).equals(currentEntityWebsite.toLowerCase(Locale.getDefault()))) {
                        isUniqueWebsite = false;
                        break;
                    }
                }
                if (isUniqueWebsite) {
                    result.add(currentEntityWebsite);
                }
            }
        }
        // Null when no contact has a website.
        return result.isEmpty() ? null : result;
    }

    // Concatenates the distinct notes of all contacts
    private String mergeNotes(ArrayList<Contact> contacts) {
        // Collects every non-null note before sorting.
        ArrayList<String> notes = new ArrayList<>();
        for (Contact currentContact : contacts) {
            if (currentContact.getNotes() != null) {
                notes.add(currentContact.getNotes());
            }
        }
        if (notes.isEmpty()) {
            return null;
        }
        // NotesComparator sets the order, which decides which text is kept when one note contains
        // another.
        Collections.sort(notes, new NotesComparator());
        // Each kept note is followed by two newlines, and the last pair is cut off, so notes a and
        // b give a, a blank line, then b.
        String result = "";
        for (String currentNote: notes) {
            // A note already contained as text in the result is skipped: call after 5 is dropped
            // if call after 5pm was added first.
            if (!result.contains(currentNote)) {
                result += currentNote + "\n\n";
            }
        }
        // Strip the trailing "\n\n" separator
        return result.isEmpty() ? result : result.substring(0, result.length() - 2);
    }

    /**
     * Two phones count as the same when their StringsUtils keys match.
     */
    private boolean isPhoneUnique(ArrayList<ContactPhone> contactPhones, ContactPhone contactPhone) {
        String currentKey = StringsUtils.getPhoneNumberMapKey(contactPhone.getNumber(), 9);
        // A number with no key counts as not unique, so collectUniquePhones drops it.
        if (currentKey == null) {
            return false;
        }
        for (ContactPhone currentContactPhone : contactPhones) {
            String tmpKey = StringsUtils.getPhoneNumberMapKey(currentContactPhone.getNumber(), 9);
            if (tmpKey != null && tmpKey.contentEquals(currentKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares lower-case addresses; null entries already in the list are skipped.
     */
    private boolean isEmailUnique(ArrayList<ContactEmail> contactEmails, ContactEmail contactEmail) {
        for (ContactEmail currentContactEmail : contactEmails) {
            if (currentContactEmail == null) {
                continue;
            }
            if (currentContactEmail.getEmailAddress().toLowerCase(Locale.getDefault()).equals(contactEmail.getEmailAddress().toLowerCase(Locale.getDefault()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * itemsMap must exist, created by initUiMapsMap or initItemsMap. An unknown group gives an
     * empty list.
     */
    public ArrayList<MergeItem> getValidItems(long sampleId) {
        // The list
        ArrayList<MergeItem> itemsToShow = new ArrayList<>();
        // The original list in the map
        ArrayList<MergeItem> allItems = (ArrayList) itemsMap.get(sampleId);
        // Loop over and add not ignored items only
        if (allItems != null) {
            // Ignored items are hidden from every position and count derived from this list.
            for (MergeItem item : allItems) {
                if (!item.isIgnored()) {
                    itemsToShow.add(item);
                }
            }
        }
        return itemsToShow;
    }

    public int getValidMergeItemsCount(Long sampleId) {
        return getValidItems(sampleId).size();
    }

    /**
     * Expects the group to be in itemsMap. Returns true when every item is ignored, and also for a
     * group with no items.
     */
    public boolean isGroupEmpty(long sampleId) {
        boolean empty = true;
        // The group is empty if all of its items are ignored
        for (MergeItem item : getMergeItemsFromMap(sampleId)) {
            if (!item.isIgnored()) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Counts true entries; initUiMapsMap must have created checkedValues first.
     */
    public int getTotalCheckedCount() {
        // Get checked contact entries counters
        long totalCheckedEntries = 0;
        for (boolean checkState : ((Collection<Boolean>)checkedValues.values())) {
            if (checkState) {
                totalCheckedEntries++;
            }
        }
        return (int)totalCheckedEntries;
    }

    public int getTotalDuplicatesCount() {
        // -1 if no duplicates map was created, count otherwise
        if (dupContactsMap == null && dupPhonesMap == null && dupEmailsMap == null && similarNamesMap == null) {
            // -1 means no search has stored a map yet, while 0 means the stored maps hold no
            // groups.
            return -1;
        }
        // Sums groups, not contacts: 2 name groups and 3 phone groups give 5.
        int count = 0;
        if (dupContactsMap != null) {
            count += dupContactsMap.size();
        }
        if (dupPhonesMap != null) {
            count += dupPhonesMap.size();
        }
        if (dupEmailsMap != null) {
            count += dupEmailsMap.size();
        }
        if (similarNamesMap != null) {
            count += similarNamesMap.size();
        }
        return count;
    }

    /**
     * Every contact of every checked entity, in getCheckedEntities order, for a backup before
     * backThreadMergeContacts.
     */
    public ArrayList<Long> getIdsForBackup() {
        ArrayList<Long> ids = new ArrayList();
        for (MergeEntity mergeItem : getCheckedEntities()) {
            ArrayList<Contact> mergeContacts = mergeItem.getContacts();
            for (Contact contact : mergeContacts) {
                ids.add(contact.getId());
            }
        }
        return ids;
    }

    /**
     * Any value not above 0 makes didAlreadyRun return false.
     */
    public void clearLastRunDate() {
        lastRunTime = -1;
    }

    public boolean didAlreadyRun() {
        return lastRunTime > 0;
    }

    /**
     * True when all four entity lists are null, as in a fresh instance after killLogic.
     */
    public boolean didClearedFromMemory() {
        return dupContactsEntities == null && dupPhonesEntities == null && dupEmailsEntities == null && similarNamesEntities == null;
    }

    public boolean isDuplicatesFound() {
        return duplicatesFound;
    }

    public void setDuplicateFound(boolean ifDuplicatesFound) {
        this.duplicatesFound = ifDuplicatesFound;
    }

    public boolean isFindingDuplicates() {
        return findingDuplicates;
    }

    public boolean shouldRefreshFilterList() {
        return refreshFilterList;
    }

    public void setRefreshFilterList(boolean should) {
        refreshFilterList = should;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean getCheckedValue(long id) {
        if (checkedValues == null) {
            return false;
        }
        // Unboxes the stored Boolean, so the id must have been set through setCheckedValue;
        // otherwise the unboxing throws NullPointerException.
        return (boolean)checkedValues.get(id);
    }

    /**
     * Does nothing until initUiMapsMap has created checkedValues.
     */
    public void setCheckedValue(long id, boolean value) {
        if (checkedValues != null) {
            checkedValues.put(id, value);
        }
    }

    public void setModified(boolean isModified) {
        modified = isModified;
    }

    /**
     * indexOf gives -1 when the item is ignored or is not in its group's list.
     */
    public int getItemPositionInGroup(MergeItem item) {
        // Return the item on the valid items list, NOT ignored ones
        return getValidItems(item.getGroupId()).indexOf(item);
    }

    // Sets the ignore id after user click on ignore pair on details page
    public void setIgnoredItemFromDetailsId(long id) {
        ignoredItemFromDetailsId = id;
    }

    /**
     * Replaces any list already stored for the group.
     */
    public void addMergeItemsToMap(Long groupId, ArrayList<MergeItem> mergeItems) {
        itemsMap.put(groupId, mergeItems);
    }

    public void initUiMapsMap() {
        // Every call clears all check states; itemsMap is kept if it already exists.
        checkedValues = new HashMap();
        if (itemsMap == null) {
            initItemsMap();
        }
    }

    public LinkedHashMap<String, DupContactsFilterResult> getDupContactsMap() {
        return dupContactsMap;
    }

    public LinkedHashMap<String, DupPhonesFilterResult> getDupPhonesMap() {
        return dupPhonesMap;
    }

    public LinkedHashMap<String, DupEmailsFilterResult> getDupEmailsMap() {
        return dupEmailsMap;
    }

    public LinkedHashMap<Integer, SimilarNamesFilterResult> getSimilarNamesMap() {
        return similarNamesMap;
    }

    /**
     * Falls back to the application context. If there is none, returns an empty map and leaves
     * dupContactsMap as it was.
     */
    public LinkedHashMap<String, DupContactsFilterResult> initDupContactsMap(Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        // Stored in the field read by getTotalDuplicatesCount and createDupContactsEntities.
        this.dupContactsMap = createDupContactsMap(context, accountsMap, SettingsLogic.getInstance().getBetweenAccounts());
        return this.dupContactsMap;
    }

    public LinkedHashMap<String, DupPhonesFilterResult> initDupPhonesMap(Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        // Same context fallback as initDupContactsMap; the stored result feeds
        // createDupPhonesEntities.
        this.dupPhonesMap = createDupPhonesMap(context, accountsMap, SettingsLogic.getInstance().getBetweenAccounts());
        return this.dupPhonesMap;
    }

    public LinkedHashMap<String, DupEmailsFilterResult> initDupEmailsMap(Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        // Same context fallback; the stored result feeds createDupEmailsEntities.
        this.dupEmailsMap = createDupEmailsMap(context, accountsMap, SettingsLogic.getInstance().getBetweenAccounts());
        return this.dupEmailsMap;
    }

    public LinkedHashMap<Integer, SimilarNamesFilterResult> initSimilarNamesMap(Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        // Same context fallback; the stored result feeds createSimilarNamesEntities.
        this.similarNamesMap = createSimilarNamesMap(context, accountsMap, SettingsLogic.getInstance().getBetweenAccounts());
        return this.similarNamesMap;
    }

    public ArrayList<MergeEntity> getDupContactsEntities() {
        return dupContactsEntities;
    }

    public ArrayList<MergeEntity> getDupPhonesEntities() {
        return dupPhonesEntities;
    }

    public ArrayList<MergeEntity> getDupEmailsEntities() {
        return dupEmailsEntities;
    }

    public ArrayList<MergeEntity> getSimilarNamesEntities() {
        return similarNamesEntities;
    }

    public MergeEntity getManualMergeEntity() {
        return manualMergeEntity;
    }

    public long getIgnoredItemFromDetailsId() {
        return ignoredItemFromDetailsId;
    }

    /**
     * Counts checked items in one group. Every item must have an entry in checkedValues, or the
     * unboxing throws.
     */
    public int getCheckedItemsInGroupCount(long stamp) {
        int trueEntries = 0;
        ArrayList<MergeItem> itemsInGroup = (ArrayList) itemsMap.get(stamp);
        if (itemsInGroup != null) {
            for (MergeListItem item : itemsInGroup) {
                if ((boolean)checkedValues.get(item.getId())) {
                    trueEntries++;
                }
            }
        }
        return trueEntries;
    }

    // Returns whether any item of the group is checked
    public boolean isAtLeastOncChecked(long groupId) {
        // Stops at the first checked item.
        boolean isChecked = false;
        ArrayList<MergeItem> entries = (ArrayList<MergeItem>) itemsMap.get(groupId);
        if(entries != null) {
            for (MergeListItem item : entries) {
                if ((boolean)checkedValues.get(item.getId())) {
                    isChecked = true;
                    break;
                }
            }
        }
        return isChecked;
    }

    /**
     * itemsMap is a HashMap, so groups are visited in no set order. Each checked item contributes
     * its entity.
     */
    public ArrayList<MergeEntity> getCheckedEntities() {
        ArrayList<MergeEntity> contacts = new ArrayList();
        if (itemsMap != null) {
            for (Object currentEntityObject : itemsMap.values()) {
                for (MergeItem item : (ArrayList<MergeItem>) currentEntityObject) {
                    if ((boolean)checkedValues.get(item.getId())) {
                        contacts.add(item.getEntity());
                    }
                }
            }
        }
        return contacts;
    }

    // Removes ids that are ignored together with another id of the same list
    private void removeIgnoredIds(ArrayList<Long> contactsIds) {
        // Removes an id when any id still in the list is one it is ignored with. With [1, 2, 3]
        // and the pair 1-2 stored both ways, 1 is removed; 2 then stays because 1 is gone, giving
        // [2, 3].
        Iterator<Long> iterator = contactsIds.iterator();
        while (iterator.hasNext()) {
            long id = iterator.next();
            // If map is null
            if (ignoreMap == null) {
                // Load it
                initIgnoreMap();
            }

            // Get the ids ignored with this id, and check if any id of the current list is inside
            // If TRUE remove id from current list
            HashSet ignoredIds = (HashSet)ignoreMap.get(id);
            if (ignoredIds == null || ignoredIds.isEmpty()) {
                continue;
            }
            // The inner for-each uses its own iterator. Breaking right after the outer iterator's
            // remove keeps that inner iterator from running on the changed list, which would throw
            // ConcurrentModificationException.
            for (long idToCheck :contactsIds) {
                if (ignoredIds.contains(idToCheck)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /*
     * Summary screen selection: per group type (1 duplicate contacts, 3 phones, 4 emails, 5 similar
     * names), the positions of the selected entities.
     */
    public void initSelectedMap() {
        selectedMap = new HashMap<>();
    }

    /**
     * Creates an empty set for a type on first use; selectedMap must already exist.
     */
    private HashSet<Integer> getSelectedPositions(int groupType) {
        HashSet<Integer> positions = selectedMap.get(groupType);
        if (positions == null) {
            positions = new HashSet<>();
            selectedMap.put(groupType, positions);
        }
        return positions;
    }

    public int getSelectedEntitiesCount(int groupType) {
        return getSelectedPositions(groupType).size();
    }

    public boolean isChildSelected(int groupType, int position) {
        return getSelectedPositions(groupType).contains(position);
    }

    public void onMergeEntityClick(int groupType, int position) {
        HashSet<Integer> positions = getSelectedPositions(groupType);
        // remove returns false when the position was not selected, so one click toggles it.
        if (!positions.remove(position)) {
            positions.add(position);
        }
    }

    // Selects the whole group, or clears it when all of it is already selected.
    public void onGroupCheckBoxClick(int groupType) {
        // Types 1, 3, 4 and 5 map to name, phone, email and similar name entities. Any other type
        // returns after an empty set has been registered for it.
        ArrayList entities = groupType == 1 ? dupContactsEntities : groupType == 3 ? dupPhonesEntities
                : groupType == 4 ? dupEmailsEntities : groupType == 5 ? similarNamesEntities : null;
        HashSet<Integer> positions = getSelectedPositions(groupType);
        if (entities == null) {
            return;
        }
        // Example: with 3 entities, 3 selected clears the set, while 2 selected selects positions
        // 0, 1 and 2.
        if (positions.size() == entities.size()) {
            positions.clear();
        } else {
            for (int i = 0; i < entities.size(); i++) {
                positions.add(i);
            }
        }
    }

    public void setMergeActivityVisible(boolean visible) {
        mergeActivityVisible = visible;
    }

    public boolean isMergeActivityVisible() {
        return mergeActivityVisible;
    }

    /**
     * Returns null for an unknown group.
     */
    public ArrayList<MergeItem> getMergeItemsFromMap(Long stamp) {
        return (ArrayList<MergeItem>) itemsMap.get(stamp);
    }

    /**
     * Picks the account for the merged contact. Each account key that syncs a source contact is
     * counted, skipping accounts whose package is in the blacklist; keys counted for every source
     * contact become candidates. No candidate gives the default account, one gives that account,
     * and several give the one with the most contact ids.
     */
    public ContactAccount getMergedContactAccount(Context context, ArrayList<Contact> mergeContacts) {
        AccountsLogic accountsLogic = AccountsLogic.getInstance();
        // Get a map contactId + List of Accounts Keys who synced the contact
        LinkedHashMap<Long, HashSet<String>> contacstAccountKeysMap = accountsLogic.getContactToAccountMap(context);
        // Count for each account how many of the merged contacts it holds
        HashMap<String, Integer> countsMap = new HashMap<>();
        // Count the contacts for each account
        HashSet<String> accountKeys;
        for (Contact contact : mergeContacts) {
            accountKeys = contacstAccountKeysMap.get(contact.getId());
            if (accountKeys == null) {
                continue;
            }
            for (String accountKey: accountKeys) {
                ContactAccount account = accountsLogic.getAccountByKey(context, accountKey);
                // getAccountByKey must return an account for every synced key, since its package
                // name is read directly.
                boolean isAccountLegal = !accountsLogic.isInBlackList(account.getPackageName());
                if (!isAccountLegal) {
                    continue;
                }
                // Initialize with 1 or increase the count
                if (countsMap.containsKey(accountKey)) {
                    countsMap.put(accountKey, countsMap.get(accountKey) + 1);
                } else {
                    countsMap.put(accountKey, 1);
                }
            }
        }
        // Find the accounts shared by all merged contacts
        ArrayList<String> mostCommonAccounts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : countsMap.entrySet()) {
            // Example: contact A synced by k1 and k2 and contact B by k1 only. k1 counts 2, equal
            // to the group size, and is the only candidate.
            if (entry.getValue() == mergeContacts.size()) {
                mostCommonAccounts.add(entry.getKey());
            }
        }
        if (mostCommonAccounts.isEmpty()) {
            // Nothing common found, take the default account
            return accountsLogic.getDefaultAccount(context);
        } else if (mostCommonAccounts.size() == 1) {
            // One most common account between all merged contacts
            return accountsLogic.getAccountByKey(context, mostCommonAccounts.get(0));
        } else {
            // Loop for the biggest account - the one who has the most contacts
            ContactAccount biggestContactAccount = null;
            for (String accKey : mostCommonAccounts) {
                ContactAccount contactAccount = accountsLogic.getAccountByKey(context, accKey);
                // On equal sizes, the first candidate in HashMap iteration order is kept.
                if (biggestContactAccount == null || biggestContactAccount.getContactsIds().size() < contactAccount.getContactsIds().size()) {
                    biggestContactAccount = contactAccount;
                }
            }
            return biggestContactAccount;
        }
    }

    // Loads all phones, as contact id to phones list
    private HashMap<Long, ArrayList<String>> loadPhonesByContactId(ContentResolver contentResolver) {
        HashMap<Long, ArrayList<String>> contactsPhones = new HashMap<>();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // Reads only contact id and number, sorted by display name. A null cursor gives an empty
        // map.
        Cursor pCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (pCursor == null) {
            return contactsPhones;
        }
        int contactIdIndex = pCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        int phoneIndex = pCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (pCursor.moveToNext()) {
            long contactId = pCursor.getLong(contactIdIndex);
            // Rows for contacts not in allContactsMap are skipped, so results cover only loaded
            // contacts.
            if (!allContactsMap.containsKey(contactId)) {
                continue;
            }
            String phone = pCursor.getString(phoneIndex);
            if (contactsPhones.containsKey(contactId)) {
                // update
                ArrayList<String> phones = contactsPhones.get(contactId);
                phones.add(phone);
            } else {
                // add
                ArrayList<String> phones = new ArrayList<>();
                phones.add(phone);
                contactsPhones.put(contactId, phones);
            }
        }
        pCursor.close();
        return contactsPhones;
    }

    // Loads all emails, as contact id to emails list (like phones)
    private HashMap<Long, ArrayList<String>> loadEmailsByContactId(ContentResolver contentResolver) {
        HashMap<Long, ArrayList<String>> contactsEmails = new HashMap<>();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS
        };

        // Same pattern as the phone loader, for email addresses.
        Cursor ecursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
        if (ecursor == null) {
            return contactsEmails;
        }
        int contactIdIndex = ecursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
        int emailIndex = ecursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
        while (ecursor.moveToNext()) {
            long contactId = ecursor.getLong(contactIdIndex);
            if (!allContactsMap.containsKey(contactId)) {
                continue;
            }
            String email = ecursor.getString(emailIndex);
            if (contactsEmails.containsKey(contactId)) {
                // update
                ArrayList<String> emails = contactsEmails.get(contactId);
                emails.add(email);
            } else {
                // add
                ArrayList<String> emails = new ArrayList<>();
                emails.add(email);
                contactsEmails.put(contactId, emails);
            }
        }
        ecursor.close();
        return contactsEmails;
    }

    // Maximum edit distance between two whole names, 0 disables the similar names search
    private int getSimilarNamesDistanceLimit() {
        // Accuracy 0 allows a whole-name distance of 1 and accuracy 1 allows 2. Any other value
        // returns 0, which turns the search off.
        switch (SettingsLogic.getInstance().getSimilarNamesAccuracy()) {
            case 0:
                return 1;
            case 1:
                return 2;
            default:
                return 0;
        }
    }

    // Total Levenshtein budget for the word by word comparison
    private int getSimilarNamesStrictness() {
        // Only accuracy 1 allows one edit across the fuzzy word matches; otherwise words must
        // match exactly.
        switch (SettingsLogic.getInstance().getSimilarNamesAccuracy()) {
            case 1:
                return 1;
            default:
                return 0;
        }
    }
}
