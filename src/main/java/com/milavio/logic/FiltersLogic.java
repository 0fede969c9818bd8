/*
 * Builds and caches in memory the contact groupings and contact-id lists behind the filter
 * screens, all derived from one contacts map loaded through ContactsLogic. createFilters runs the
 * full pipeline unless a run date is already set, calling the listener after each step and ending
 * with the duplicate search handed to MergeLogic. startCleanupToolAsync rebuilds the non-duplicate
 * collections on a background thread and posts a ToolEvent when done. Getters report counts,
 * sorted result lists and id lists from the cached fields, using -1 or null for anything not built
 * yet, and some rebuild a missing map lazily. The single shared instance holds all state, so every
 * builder that walks contacts needs contactsMap set first.
 */
package com.milavio.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.application.SimplerApplication;
import com.milavio.comparator.FilerResultsCountComparator;
import com.milavio.data.contact.Contact;
import com.milavio.data.filterresult.CompanyFilterResult;
import com.milavio.data.filterresult.FilterResult;
import com.milavio.data.filterresult.JobsFilterResults;
import com.milavio.events.ToolEvent;
import com.milavio.ui.fragments.filters.FiltersFragment;
import com.milavio.utils.DebugUtils;
import com.milavio.utils.FilesUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * This logic is for running our filter analyzer and holding the information related to every contact list
 */

public class FiltersLogic extends BaseLogic {

    /**
     * Single shared instance, created lazily by getInstance and dropped by killLogic.
     */
    private static FiltersLogic instance;

    // contacts related maps
    private LinkedHashMap contactsMap;
    /**
     * Values are FilterResult objects supplied by AccountsLogic; they are listed and counted for
     * filter type 2.
     */
    private LinkedHashMap accountsMap;
    /**
     * Keyed by the company text lowercased in the default locale, each value a CompanyFilterResult
     * grouping the contacts that share it; jobsMap below does the same for job titles.
     */
    private LinkedHashMap companyMap;
    private LinkedHashMap jobsMap;

    // contact ids lists
    private ArrayList mostContactedIds;
    /**
     * Each list holds contact ids in the order its source yields them, and stays null until built,
     * which getFilterResultsCount reports as -1.
     */
    private ArrayList noStructuredNameIds;
    private ArrayList noPhonesIds;
    private ArrayList noEmailIds;
    private ArrayList unusedContactIds;
    /**
     * Set only from outside through setTwoStepsFilteredContacts and returned for company, jobs and
     * accounts; no builder here fills it, and clearAllMaps leaves it untouched.
     */
    private ArrayList twoStepsFilteredContactIds;

    // duplicates related maps
    private LinkedHashMap dupContactsMap;
    /**
     * Filled together by findDuplicates or one at a time on demand through MergeLogic; their sizes
     * feed getTotalDuplicatesCount.
     */
    private LinkedHashMap dupPhonesMap;
    private LinkedHashMap dupEmailsMap;
    private LinkedHashMap similarNamesMap;

    // runtime flags
    private long lastRunDate; // milliseconds since 1/1/1970
    /**
     * True while the cleanup AsyncTask is in flight, so a second startCleanupToolAsync call
     * returns at once instead of starting another task.
     */
    private boolean cleanupRunning;


    /**
     * Creates the instance on the first call or after killLogic has cleared it; a new instance
     * starts with every collection null and no run date.
     */
    public static FiltersLogic getInstance() {
        if (instance == null) {
            instance = new FiltersLogic();
        }

        return instance;
    }

    /*
    ########################
    # collections builders #
    ########################
     */

    private void runAllFilters(Context context, FiltersFragment.OnFilterCompletedListener listener) {
        // Runs every filter in a fixed order on the caller's thread and calls the listener after
        // each finished step, so a progress display can count steps. It assumes contactsMap is
        // already set, and the accounts map must be loaded before findDuplicates, which passes it
        // to MergeLogic.
        Logger.e("--- start all filters tool task ---");

        accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
        notifyListener(listener);

        mostContactedIds = loadMostContactedIds(context);
        notifyListener(listener);

        companyMap = buildCompanyMap();
        notifyListener(listener);

        jobsMap = buildJobsMap();
        notifyListener(listener);

        noStructuredNameIds = collectNoStructuredNameIds();
        notifyListener(listener);

        noPhonesIds = collectNoPhonesIds();
        notifyListener(listener);

        noEmailIds = collectNoEmailIds();
        notifyListener(listener);

        unusedContactIds = loadUnusedContactIds(context);
        notifyListener(listener);

        AccountsLogic.getInstance().getContactToAccountMap(context);

        // Last step; depending on MergeLogic's state it may finish later on a timer thread, so the
        // final listener calls can arrive off the calling thread.
        findDuplicates(context, listener);
    }

    /**
     * A null listener is allowed, since backThreadCreateFilters passes one.
     */
    private void notifyListener(FiltersFragment.OnFilterCompletedListener listener) {
        if (listener != null) {
            listener.onFilterCompleted();
        }
    }

    /**
     * Groups contacts by company ignoring case: the key is the lowercased company, while the
     * result's name keeps the spelling of the first contact met. For example contacts with "Acme"
     * and then "ACME" share key "acme" and one result named "Acme" that holds both ids.
     */
    private LinkedHashMap buildCompanyMap() {
        LinkedHashMap companyMap = new LinkedHashMap<>();
        long contactId;
        for (Iterator contactIterator = this.contactValues().iterator(); contactIterator.hasNext(); ) {
            Contact contact = (Contact) contactIterator.next();
            String company = contact.getCompany();
            if (company != null && !company.isEmpty()) {
                contactId = contact.getId();
                if (companyMap.containsKey(company.toLowerCase(Locale.getDefault()))) {
                    FilterResult companyFilterResults = (CompanyFilterResult) companyMap.get(company.toLowerCase());
                    ArrayList<Long> contactIds = companyFilterResults.getContactsIds();
                    boolean exists = false;
                    // Linear scan over the group's ids, so the same contact id is never added to a
                    // group twice.
                    Iterator idIterator = contactIds.iterator();

                    while (idIterator.hasNext()) {
                        Long id = (Long) idIterator.next();
                        if (id == contactId) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        contactIds.add(contactId);
                        companyFilterResults.appendContactName(contact.getDisplayName());
                        // The preview starts as the group's first member; it moves to the first
                        // later member with a photo only while the group has none, and then stays
                        // fixed.
                        if (contact.hasPhoto() && !companyFilterResults.hasPhoto()) {
                            companyFilterResults.setPreviewContactId(contactId);
                            companyFilterResults.setHasPhoto(true);
                        }
                    }
                } else {
                    FilterResult companyFilterResults = new CompanyFilterResult();
                    companyFilterResults.setName(company);
                    ArrayList<Long> contactIds = new ArrayList<>();
                    contactIds.add(contactId);
                    companyFilterResults.setContactsIds(contactIds);
                    companyFilterResults.appendContactName(contact.getDisplayName());
                    companyFilterResults.setPreviewContactId(contactId);
                    companyFilterResults.setHasPhoto(contact.hasPhoto());
                    companyMap.put(company.toLowerCase(Locale.getDefault()), companyFilterResults);
                }
            }
        }
        // Writes the finished map to a file named company_map through FilesUtils before returning
        // it.
        FilesUtils.saveFilterResultToFile("company_map", companyMap);
        return companyMap;
    }

    private void findDuplicates(final Context context, final FiltersFragment.OnFilterCompletedListener listener) {
        MergeLogic mergeLogic = MergeLogic.getInstance();
        // Three cases: another duplicate search is running, so retry after 2 seconds; MergeLogic
        // already holds results, so reuse them and notify once; otherwise run the four searches
        // here, notifying after each.
        if (mergeLogic.isFindingDuplicates()) {
            // if long process of finding duplicates is already running, wait and then check again
            Logger.e("-- dup filters: busy wait");
            long delay = TimeUnit.SECONDS.toMillis(2);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends this one-shot Timer's thread; each retry
                    // makes its own Timer, repeating every 2 seconds until MergeLogic is no longer
                    // busy.
                    timer.cancel();
                    findDuplicates(context, listener);
                }
            }, delay);
        } else if (mergeLogic.isDuplicatesFound()) {
            Logger.e("-- dup filters: dup found");

            // if we already ran on duplicates, then return saved results
            dupContactsMap = mergeLogic.getDupContactsMap();
            dupPhonesMap = mergeLogic.getDupPhonesMap();
            dupEmailsMap = mergeLogic.getDupEmailsMap();
            similarNamesMap = mergeLogic.getSimilarNamesMap();
            // Only one listener call in this branch against four in the fresh-search branch, so a
            // caller counting steps sees different totals.
            notifyListener(listener);
        } else {
            Logger.e("-- dup filters: start task " + DebugUtils.getThreadSignature());
            ContentResolver cr = SimplerApplication.getContext().getContentResolver();

            // Paired with finishFindDuplicateProcess at the end of this branch; the four map
            // builds and the analytics call run between the two.
            mergeLogic.initFindDuplicateProcess(context);

            dupContactsMap = mergeLogic.initDupContactsMap(context, accountsMap);
            notifyListener(listener);

            dupPhonesMap = mergeLogic.initDupPhonesMap(context, accountsMap);
            notifyListener(listener);

            dupEmailsMap = mergeLogic.initDupEmailsMap(context, accountsMap);
            notifyListener(listener);

            similarNamesMap = mergeLogic.initSimilarNamesMap(context, accountsMap);
            notifyListener(listener);

            mergeLogic.sendDuplicatesAnalytics();

            mergeLogic.finishFindDuplicateProcess();
        }
    }

    /**
     * Same grouping and preview rules as buildCompanyMap, keyed by the job title lowercased in the
     * default locale and saved to a file named jobs_map.
     */
    private LinkedHashMap buildJobsMap() {
        LinkedHashMap jobsMap = new LinkedHashMap<>();
        long contactId;
        for (Iterator contactIterator = this.contactValues().iterator(); contactIterator.hasNext(); ) {
            Contact contact = (Contact) contactIterator.next();
            String jobTitle = contact.getJobTitle();
            if (jobTitle != null && !jobTitle.isEmpty()) {
                contactId = contact.getId();
                if (jobsMap.containsKey(jobTitle.toLowerCase(Locale.getDefault()))) {
                    FilterResult jobsFilterResults = (JobsFilterResults) jobsMap.get(jobTitle.toLowerCase(Locale.getDefault()));
                    ArrayList<Long> contactIds = jobsFilterResults.getContactsIds();
                    boolean exists = false;
                    Iterator idIterator = contactIds.iterator();

                    while (idIterator.hasNext()) {
                        Long id = (Long) idIterator.next();
                        if (id == contactId) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        contactIds.add(contactId);
                        jobsFilterResults.appendContactName(contact.getDisplayName());
                        if (contact.hasPhoto() && !jobsFilterResults.hasPhoto()) {
                            jobsFilterResults.setPreviewContactId(contactId);
                            jobsFilterResults.setHasPhoto(true);
                        }
                    }
                } else {
                    FilterResult jobsFilterResults = new JobsFilterResults();
                    jobsFilterResults.setName(jobTitle);
                    ArrayList<Long> contactIds = new ArrayList<>();
                    contactIds.add(contactId);
                    jobsFilterResults.setContactsIds(contactIds);
                    jobsFilterResults.appendContactName(contact.getDisplayName());
                    jobsFilterResults.setPreviewContactId(contactId);
                    jobsFilterResults.setHasPhoto(contact.hasPhoto());
                    jobsMap.put(jobTitle.toLowerCase(Locale.getDefault()), jobsFilterResults);
                }
            }
        }
        FilesUtils.saveFilterResultToFile("jobs_map", jobsMap);
        return jobsMap;
    }

    private ArrayList loadMostContactedIds(Context context) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // Reads column 0 of each row as a contact id, in cursor order. Any exception,
            // including one from a null cursor, is printed and the ids read so far are returned;
            // the finally block closes the cursor either way.
            cursor = QueryLogic.getInstance().getMostContactedCursor(context);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }


    // contacts without structured name
    private ArrayList collectNoStructuredNameIds() {
        // Keeps the ids of contacts whose hasStructuredName is false, in contactsMap iteration
        // order.
        ArrayList ids = new ArrayList();

        for (Contact contact : (Collection<Contact>) contactValues()) {
            if (!contact.hasStructuredName()) {
                ids.add(contact.getId());
            }
        }

        return ids;
    }


    private ArrayList collectNoPhonesIds() {
        // Keeps the ids of contacts whose hasPhones is false, in contactsMap iteration order.
        ArrayList ids = new ArrayList();

        for (Contact contact : (Collection<Contact>) contactValues()) {
            if (!contact.hasPhones()) {
                ids.add(contact.getId());
            }
        }

        return ids;
    }


    private ArrayList collectNoEmailIds() {
        ArrayList ids = new ArrayList();
        // Used as a set: holds each id from contactsMap that has at least one email row.
        HashMap<Long, Long> contactsWithMailsMap = new HashMap<>();

        ContentResolver cr = SimplerApplication.getContext().getContentResolver();
        String[] EMAIL_PROJECTION = new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA};

        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, null, null, "data4");
        // A null cursor leaves the result empty rather than listing every contact.
        if (emails != null) {
            int contactIdIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
            while (emails.moveToNext()) {
                long contactId = emails.getLong(contactIdIndex);
                // Email rows whose contact is not in contactsMap are skipped.
                if (contactsMap.containsKey(contactId)) {
                    if (!contactsWithMailsMap.containsKey(contactId)) {
                        contactsWithMailsMap.put(contactId, contactId);
                    }
                }
            }

            emails.close();

            for (Contact contact : (Collection<Contact>) contactValues()) {
                long contactId = contact.getId();
                // A contact is listed only when it has no email row and also no phones, so one
                // with phones but no email is left out.
                if (!contactsWithMailsMap.containsKey(contactId) && !contact.hasPhones()) {
                    ids.add(contactId);
                }
            }
        }

        return ids;
    }


    /*
    ###############
    # list loader #
    ###############
     */
    private ArrayList loadUnusedContactIds(Context context) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // Column 0 is read as the contact id and column 1 as a millisecond timestamp; errors
            // are printed and the ids collected so far are returned.
            cursor = QueryLogic.getInstance().getUnusedContactsCursor(context);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                long lastTimeContacted = cursor.getLong(1);

                // get the difference between now and last timestamp in milliseconds
                long diff = System.currentTimeMillis() - lastTimeContacted;
                // TimeUnit truncates toward zero, so a gap of 182 days and 23 hours counts as 182
                // and is left out, while 183 whole days passes the check.
                long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                if (diffInDays > 182) {
                    // add to list only if it wasn't contacted in X days
                    ids.add(contactId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /*
    ######################
    # single tool run    #
    # create single list #
    ######################
     */

    // CreateFiltersRunnable's entry point: builds the filters without a listener.
    public void backThreadCreateFilters() {
        // Uses the application context, so the build does not depend on any screen being alive.
        createFilters(SimplerApplication.getContext(), null);
    }

    public void createFilters(Context context, FiltersFragment.OnFilterCompletedListener listener) {
        // lastRunDate is set only when a cleanup task finishes, so after one this returns early
        // with a single listener call and keeps the cached data; clearLastRunDate forces a
        // rebuild.
        if (didAlreadyRun()) {
            notifyListener(listener);
            // no need to reload - data already in memory
            return;
        }

        // Drops every cached collection first, so during the run the getters report -1 for steps
        // not yet redone.
        clearAllMaps();

        contactsMap = ContactsLogic.getInstance().createContactsMap(context);
        // If ContactsLogic gives no map, nothing else is built and the listener is never called.
        if (contactsMap != null) {
            runAllFilters(context, listener);
        }
    }

    public ArrayList<FilterResult> createFilterResultsListOnDemand(Context context, int filterType) {
        ArrayList<FilterResult> filterResults = new ArrayList<FilterResult>();
        if (context == null) {
            return filterResults;
        }

        // Unlike getFilterResultsList, this always reloads contacts and rebuilds the chosen map
        // even when cached; types without a case below, such as the id-list filters, give an empty
        // list.
        contactsMap = ContactsLogic.getInstance().createContactsMap(context);

        switch (filterType) {
            case 4: // company
                companyMap = buildCompanyMap();
                filterResults = new ArrayList<FilterResult>(companyMap.values());
                break;
            case 6: // jobs
                jobsMap = buildJobsMap();
                filterResults = new ArrayList<FilterResult>(jobsMap.values());
                break;
            case 302: // duplicate contacts
                // Duplicate types go straight to MergeLogic's create methods, without
                // findDuplicates' busy check or listener calls.
                dupContactsMap = MergeLogic.getInstance().createDupContactsMap(context);
                filterResults = new ArrayList<FilterResult>(dupContactsMap.values());
                break;
            case 303: // duplicate phones
                dupPhonesMap = MergeLogic.getInstance().createDupPhonesMap(context);
                filterResults = new ArrayList<FilterResult>(dupPhonesMap.values());
                break;
            case 304: // duplicate emails
                dupEmailsMap = MergeLogic.getInstance().createDupEmailsMap(context);
                filterResults = new ArrayList<FilterResult>(dupEmailsMap.values());
                break;
            case 301: // similar names
                similarNamesMap = MergeLogic.getInstance().createSimilarNamesMap(context);
                filterResults = new ArrayList<FilterResult>(similarNamesMap.values());
                break;
            case 2: // accounts
                accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
                filterResults = new ArrayList<FilterResult>(accountsMap.values());
                break;
        }

        // Sorts in place with FilerResultsCountComparator, the same ordering getFilterResultsList
        // uses.
        Collections.sort(filterResults, new FilerResultsCountComparator());

        return filterResults;
    }

    /*
    #############################
    # cleanup tool multi point  #
    # map creation on demand    #
    #############################
     */

    public void startCleanupToolAsync(final Context context) {
        if (cleanupRunning) {
            return;
        }

        cleanupRunning = true;
        // Runs on the shared thread pool so it can overlap other AsyncTasks. Unlike createFilters
        // it skips the duplicate search and reports no steps; completion is signalled only by the
        // event posted below.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Logger.e("--- start clean up tool task ---");

                // create contacts map
                contactsMap = ContactsLogic.getInstance().createContactsMap(context);

                // get the accounts map
                accountsMap = AccountsLogic.getInstance().getAccountsMap(context);

                mostContactedIds = loadMostContactedIds(context);

                companyMap = buildCompanyMap();

                jobsMap = buildJobsMap();

                noStructuredNameIds = collectNoStructuredNameIds();

                noPhonesIds = collectNoPhonesIds();

                noEmailIds = collectNoEmailIds();

                unusedContactIds = loadUnusedContactIds(context);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Setting the run date makes didAlreadyRun true, so later createFilters calls
                // reuse these collections instead of rebuilding them.
                lastRunDate = System.currentTimeMillis();

                cleanupRunning = false;

                // Posted on the default EventBus only after every collection above has been
                // assigned.
                EventBus.getDefault().post(new ToolEvent(3));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
    ###########
    # getters #
    ###########
     */

    public int getTotalDuplicatesCount() {
        int count = 0;
        // Returns -1 only when none of the four maps is built; otherwise sums the sizes of those
        // present, so a dupContactsMap of 3 and a dupEmailsMap of 2 with the other two null give
        // 5.
        if (dupContactsMap == null && dupPhonesMap == null && dupEmailsMap == null && similarNamesMap == null) {
            return -1;
        }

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


    public int getFilterResultsCount(int filterType) {
        // -1 means the collection is not built or the type is unknown, which keeps it apart from a
        // built but empty collection reporting 0.
        switch (filterType) {
            case 1: // all contacts
                return contactsMap != null ? contactsMap.size() : -1;
            case 4: // company
                return companyMap != null ? companyMap.size() : -1;
            case 3: // most contacted
                return mostContactedIds != null ? mostContactedIds.size() : -1;
            case 6: // jobs
                return jobsMap != null ? jobsMap.size() : -1;
            case 2: // accounts
                return accountsMap != null ? accountsMap.size() : -1;
            case 5: // unused
                return unusedContactIds != null ? unusedContactIds.size() : -1;
            case 7: // without structured name
                return noStructuredNameIds != null ? noStructuredNameIds.size() : -1;
            case 8: // without phone
                return noPhonesIds != null ? noPhonesIds.size() : -1;
            case 9: // without email
                return noEmailIds != null ? noEmailIds.size() : -1;
            case 302: // duplicate contacts
                return dupContactsMap != null ? dupContactsMap.size() : -1;
            case 303: // duplicate phones
                return dupPhonesMap != null ? dupPhonesMap.size() : -1;
            case 304: // duplicate emails
                return dupEmailsMap != null ? dupEmailsMap.size() : -1;
            case 301: // similar names
                return similarNamesMap != null ? similarNamesMap.size() : -1;
            default:
                return -1;
        }
    }

    public ArrayList<FilterResult> getFilterResultsList(Context context, int currentFilterType) {
        ArrayList<FilterResult> filterResults = new ArrayList<FilterResult>();
        // Builds a missing map lazily and reuses a cached one; company and jobs need contactsMap
        // already loaded. Types with no map return an empty list.
        switch (currentFilterType) {
            case 4: // company
                if (companyMap == null) {
                    companyMap = buildCompanyMap();
                }
                filterResults = new ArrayList<FilterResult>(companyMap.values());
                break;
            case 6: // jobs
                if (jobsMap == null) {
                    jobsMap = buildJobsMap();
                }
                filterResults = new ArrayList<FilterResult>(jobsMap.values());
                break;
            case 302: // duplicate contacts
                if (dupContactsMap == null) {
                    dupContactsMap = MergeLogic.getInstance().createDupContactsMap(context);
                }
                filterResults = new ArrayList<FilterResult>(dupContactsMap.values());
                break;
            case 303: // duplicate phones
                if (dupPhonesMap == null) {
                    dupPhonesMap = MergeLogic.getInstance().createDupPhonesMap(context);
                }
                filterResults = new ArrayList<FilterResult>(dupPhonesMap.values());
                break;
            case 304: // duplicate emails
                if (dupEmailsMap == null) {
                    dupEmailsMap = MergeLogic.getInstance().createDupEmailsMap(context);
                }
                filterResults = new ArrayList<FilterResult>(dupEmailsMap.values());
                break;
            case 301: // similar names
                if (similarNamesMap == null) {
                    similarNamesMap = MergeLogic.getInstance().createSimilarNamesMap(context);
                }
                filterResults = new ArrayList<FilterResult>(similarNamesMap.values());
                break;
            case 2: // accounts
                if (accountsMap == null) {
                    accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
                }
                filterResults = new ArrayList<FilterResult>(accountsMap.values());
                break;
        }

        Collections.sort(filterResults, new FilerResultsCountComparator());

        return filterResults;
    }

    public ArrayList<Long> getFilteredContactsListIds(int currentFilterType) {
        // Returns the stored list itself, so a caller's changes alter the cache. Company, jobs and
        // accounts all share the list last given to setTwoStepsFilteredContacts; other types get
        // null.
        switch (currentFilterType) {
            case 3: // most contacted
                return mostContactedIds;
            case 5: // unused
                return unusedContactIds;
            case 7: // without structured name
                return noStructuredNameIds;
            case 8: // without phone
                return noPhonesIds;
            case 9: // without email
                return noEmailIds;
            case 4: // company
            case 6: // jobs
            case 2: // accounts
                return twoStepsFilteredContactIds;
        }

        return null;
    }

    /*
    #################
    # other methods #
    #################
     */

    private Collection contactValues() {
        // Fails with a NullPointerException while contactsMap is null, so every builder that walks
        // contacts must run after a contacts map is loaded.
        return contactsMap.values();
    }

    @Override
    public void killLogic() {
        // Only clears the static reference; code still holding the old instance keeps its data,
        // while the next getInstance starts empty.
        instance = null;
    }

    public void clearAllMaps() {
        // Nulls every built collection but leaves twoStepsFilteredContactIds, lastRunDate and
        // cleanupRunning as they are.
        contactsMap = null;
        accountsMap = null;
        mostContactedIds = null;
        companyMap = null;
        jobsMap = null;
        noStructuredNameIds = null;
        noPhonesIds = null;
        noEmailIds = null;
        unusedContactIds = null;

        dupContactsMap = null;
        dupPhonesMap = null;
        dupEmailsMap = null;
        similarNamesMap = null;
    }


    public void setTwoStepsFilteredContacts(ArrayList<Long> twoStepsFilteredContactIds) {
        // Stores the caller's list as is, without a copy.
        this.twoStepsFilteredContactIds = twoStepsFilteredContactIds;
    }

    public boolean didAlreadyRun() {
        // True only once a cleanup task has finished; the field starts at 0, so a new instance
        // reports false.
        return lastRunDate > 0;
    }

    public void clearLastRunDate() {
        // A negative value makes didAlreadyRun false, so the next createFilters rebuilds
        // everything.
        lastRunDate = -1;
    }
}
